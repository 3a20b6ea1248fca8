/*
 * Shows a lock dialog with the status, id, lock reason and lock time from the launching intent,
 * and keeps at most one such dialog per process through two static fields. When no dialog is held,
 * launching creates and shows one. Later launches only update its text and then close themselves.
 * Other code can call setTextTip to change the text on the UI thread, isRunning to ask whether a
 * dialog is held, and Hidden to close the dialog and activity after a delay. The dialog's exit
 * callback finishes the activity and clears both statics, so the next launch starts fresh.
 */
package com.ralroza.sansui.ui.activty;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralroza.sansui.DialogLock;

public class LimitActivity extends Activity {
    /**
     * Shared across instances: mDialogLock being non-null is what isRunning reports, and
     * mLimitActivity is the instance whose window owns the dialog.
     */
    private static LimitActivity mLimitActivity = null;
    private static DialogLock mDialogLock = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String status = intent.getStringExtra("status");
        String id = intent.getStringExtra("id");
        //锁定原因
        String lockReason = intent.getStringExtra("lockReason");
        //锁定时间
        String lockTime = intent.getStringExtra("lockTime");
        // If the dialog already exists, only its text is refreshed and this second activity
        // closes, so a second launch never stacks another dialog or leaves a blank screen.
        if (mDialogLock == null) {
            mLimitActivity = LimitActivity.this;
            mDialogLock = new DialogLock(LimitActivity.this);
            mDialogLock.setActivity(LimitActivity.this);
            mDialogLock.setTextTip(status, id,lockReason,lockTime);
            mDialogLock.setOnCallBack(mOnCallBackLock);
            // Zero disables the dialog window's show and hide animations.
            mDialogLock.getWindow().setWindowAnimations(0);
            mDialogLock.setCanceledOnTouchOutside(false);
            mDialogLock.show();
        } else {
            mDialogLock.setTextTip1(status, id,lockReason,lockTime);
            finish();
        }
    }

    /**
     * The dialog belongs to this activity's window, so it goes with it (a rotation shows a new
     * one from onCreate).
     */
    @Override
    protected void onDestroy() {
        // Only the owning instance dismisses the dialog. A duplicate instance that finished in the
        // else branch leaves it untouched.
        if (mLimitActivity == this && mDialogLock != null) {
            mDialogLock.dismiss();
        }
        super.onDestroy();
    }

    DialogLock.OnCallBack mOnCallBackLock = new DialogLock.OnCallBack() {
        @Override
        public void ExitDialogBack() {
            finish();
            // Both statics are cleared after finishing, so isRunning returns false and the next
            // launch builds a new dialog.
            mDialogLock = null;
            mLimitActivity = null;
        }
    };

    public static boolean isRunning() {
        return mDialogLock != null;
    }

    public static void setTextTip(String status, String id, String reason, String time) {

        // With no dialog or owner the new text is dropped, not kept for later.
        if (mDialogLock == null || mLimitActivity == null) {
            return;
        }
        // Posting to the owner's UI thread lets callers on background threads update the dialog.
        // The null check inside repeats because the dialog may be cleared before the runnable
        // runs.
        LimitActivity.mLimitActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mDialogLock != null) mDialogLock.setTextTip1(status, id,reason,time);
            }
        });
    }


    public static void Hidden() {
        new Thread() {
            @Override
            public void run() {
                try {
                    // The 5000 ms wait runs on a new thread so the caller is never blocked. An
                    // interrupt just ends the wait early.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                }
                // Copied into a local so a concurrent reset to null between the check and the use
                // cannot cause a NullPointerException. The UI-thread block re-checks both fields
                // for the same reason.
                LimitActivity activity = mLimitActivity;
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mDialogLock != null) {
                            mDialogLock.dismiss();
                            mDialogLock = null;
                        }
                        if (mLimitActivity != null) {
                            mLimitActivity.finish();
                            mLimitActivity = null;
                        }
                    }
                });
            }
        }.start();
    }
}
