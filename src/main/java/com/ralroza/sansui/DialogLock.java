/*
 * Non-cancelable dialog that shows a lock notice: an ID line, a reason-and-time line and an OK
 * button that is hidden when the status is "lock". Call setTextTip before the dialog is first
 * shown, because onCreate reads those values. Call setTextTip1 afterwards to update the views that
 * are already created. Every dismissal notifies the registered OnCallBack, and the back key is
 * ignored.
 */
package com.ralroza.sansui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class DialogLock<onDismiss> extends Dialog {
    private static final String TAG = "DialogLock";
    private OnCallBack mOnCallBack = null;
    private Context mContext = null;
    private Activity mActivity = null;
    private String mStatus = null;
    private String mId = null;
    private String mLockReason = null;
    private String mLockTime = null;

    public DialogLock(Context context) {
        super(context, R.style.My_Dialog);
        mContext = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.lock_dialog, null);
        getWindow().setContentView(v);
    }

    public void setOnCallBack(OnCallBack cb) {
        mOnCallBack = cb;
    }

    public void setActivity(Activity act) {
        mActivity = act;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        Log.i(TAG, "123456 dismiss");
        // The callback runs after the window is dismissed, whatever caused the dismissal.
        if(mOnCallBack != null) mOnCallBack.ExitDialogBack();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock_dialog);
        findViewById(R.id.dialog_exit_ok).setOnClickListener(bottom_onclick);
        findViewById(R.id.dialog_exit_ok).requestFocus();

        TextView tv = findViewById(R.id.id1);
        if(tv != null) tv.setText("ID:" + mId);

        tv = findViewById(R.id.dialog_message_text);
        // A null reason or time is printed as the text "null".
        if(tv != null) tv.setText(mLockReason + "\n" + mLockTime);

        // mStatus must be set by this point, so setTextTip has to run before show(). Any status
        // other than "lock" keeps OK visible.
        if(mStatus.equals("lock")){
            findViewById(R.id.dialog_exit_ok).setVisibility(View.GONE);
        }
    }

    public void setTextTip(String status, String id, String lockReason, String lockTime) {
        this.mStatus = status;
        this.mId = id;
        this.mLockReason = lockReason;
        this.mLockTime = lockTime;
    }
    /**
     * Works on the views that already exist, so it suits a dialog that is showing. Unlike
     * onCreate, it also makes OK visible again when the status is not "lock".
     */
    public void setTextTip1(String status, String id, String lockReason, String lockTime) {
        this.mStatus = status;

        this.mId = id;
        this.mLockReason = lockReason;
        this.mLockTime = lockTime;
        if(mStatus.equals("lock")){
            findViewById(R.id.dialog_exit_ok).setVisibility(View.GONE);
        }else {
            findViewById(R.id.dialog_exit_ok).setVisibility(View.VISIBLE);
        }

        TextView tv = findViewById(R.id.id1);
        if(tv != null) tv.setText("ID:" + mId);

        tv = findViewById(R.id.dialog_message_text);
        if(tv != null) tv.setText(mLockReason + "\n" + mLockTime);
    }
    private final View.OnClickListener bottom_onclick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.dialog_exit_ok:
                    dismiss();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onBackPressed() {
    }

    public interface OnCallBack {
        void ExitDialogBack();
    }


}
