/*
 * Update dialog that downloads an upgrade package over HTTP and hands it to the system OTA
 * installer through the Api class. The caller sets the URL, the activity and optionally a force
 * mode; OK, or auto mode, starts DownloadUpdateZip. A worker thread does the download while
 * progress callbacks move the seek bar on the UI thread. On success Api.otaUpgrade is called, and
 * its JSON reply triggers a reboot into recovery. On failure an error is shown, and then either
 * the buttons are re-enabled or, in auto mode, the download is retried every minute.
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
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralroza.sdk.Api;

import org.json.JSONObject;

public class DialogUpdate<onDismiss> extends Dialog {
    private static final String TAG = "DialogUpdate";
    private OnCallBack mOnCallBack = null;
    private String mUrl = null;
    /**
     * Set whenever a download is started; only logged in onTouchEvent, and cleared at the end of
     * each download thread.
     */
    private boolean mNowWait = false;
    /**
     * True only after setForceUpgrade("auto"); selects the automatic retry path instead of
     * restoring the buttons.
     */
    private boolean mIsAuto = false;
    /**
     * When true, the cancel button and its divider stay hidden even after a failed download.
     */
    private boolean mHiddenExitButton = false;
    private Context mContext = null;
    /**
     * Must be set before any download starts, since the download thread and every callback post to
     * the UI through this activity.
     */
    private Activity mActivity = null;


    public DialogUpdate(Context context) {
        super(context, R.style.My_Dialog);
        mContext = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.update_dialog, null);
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
        // Notifies the owner after every dismissal, including one from the cancel button.
        if(mOnCallBack != null) mOnCallBack.ExitDialogBack();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.i(TAG, "123456 onTouchEvent mNowWait = " + mNowWait);
        return super.onTouchEvent(event);
    }

    public void setTextMessage(String s) {
        TextView tv = findViewById(R.id.dialog_message_text);
        if(tv != null) tv.setText(s);
    }
    public void setTextVersionInfo(String s) {
        TextView tv = findViewById(R.id.dialog_message_version_info);
        if(tv != null) tv.setText(s);
    }

    /**
     * Uses findViewById, so call it after the dialog has been created. Any mode other than "true"
     * or "auto" changes nothing.
     */
    public void setForceUpgrade(String mode) {
        if(mode.equals("true")){
            findViewById(R.id.dialog_exit_cancell).setVisibility(View.GONE);
            findViewById(R.id.dialog_view1).setVisibility(View.GONE);
            mHiddenExitButton = true;
        }
        else if(mode.equals("auto")){
            findViewById(R.id.dialog_exit_cancell).setVisibility(View.GONE);
            findViewById(R.id.dialog_view1).setVisibility(View.GONE);
            findViewById(R.id.dialog_exit_ok).setVisibility(View.GONE);
            // Auto mode starts the download at once, without waiting for OK.
            mNowWait = true;
            TextView tv1 = findViewById(R.id.dialog_message_error);
            tv1.setText("");
            SeekBar sb = findViewById(R.id.seek_bar);
            sb.setVisibility(View.VISIBLE);
            sb.setProgress(0);
            DownloadUpdateZip();
            mIsAuto = true;
            mHiddenExitButton = true;
        }
    }

    public void setUrl(String s) {
        mUrl = s;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_dialog);
        findViewById(R.id.dialog_exit_cancell).setOnClickListener(bottom_onclick);
        findViewById(R.id.dialog_exit_ok).setOnClickListener(bottom_onclick);
        findViewById(R.id.dialog_exit_cancell).requestFocus();
    }

    private final View.OnClickListener bottom_onclick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.dialog_exit_cancell:
                    dismiss();
                    break;
                case R.id.dialog_exit_ok:
                    // OK does nothing while the URL is null or empty.
                    if(mUrl != null && mUrl.length() > 0) {
                        // Disables OK and shows the wait text, so a second tap cannot start a
                        // parallel download.
                        findViewById(R.id.dialog_exit_ok).setEnabled(false);
                        Button bt = findViewById(R.id.dialog_exit_ok);
                        bt.setText(R.string.message_wait);
                        // Cancel is disabled and hidden during the download unless force mode has
                        // already hidden it.
                        if(!mHiddenExitButton) {
                            findViewById(R.id.dialog_exit_cancell).setEnabled(false);
                            findViewById(R.id.dialog_exit_cancell).setVisibility(View.GONE);
                            findViewById(R.id.dialog_view1).setVisibility(View.GONE);
                        }
                        mNowWait = true;
                        TextView tv1 = findViewById(R.id.dialog_message_error);
                        tv1.setText("");
                        SeekBar sb = findViewById(R.id.seek_bar);
                        sb.setVisibility(View.VISIBLE);
                        sb.setProgress(0);
                        DownloadUpdateZip();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    HttpDownloader.OnCallBack mOnCallBackHttp = new HttpDownloader.OnCallBack() {
        @Override
        public void setDownloadProgress(final int progress) {
            // Called from the download thread, so the seek bar update is posted to the UI thread;
            // the progress value is used as the seek bar position as is.
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    Log.i(TAG, "123456 kkk setDownloadProgress = " + progress);
                    SeekBar sb = findViewById(R.id.seek_bar);
                    sb.setProgress(progress);
                    sb.setVisibility(View.VISIBLE);
                }
            });
        }
    };

    Api.onCallBackResult mOnCallOtaUpgrde = new Api.onCallBackResult() {
        @Override
        public void exitFinishedBack(final String shellReply) {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    Log.v(TAG, "exitFinishedBack = " + shellReply);
                    try {
                        // Replies without msgType or result are ignored; only msgType
                        // "ota_upgrade" is handled.
                        JSONObject jb = new JSONObject(shellReply);
                        if (jb.has("msgType")) {
                            String msgType = jb.getString("msgType");
                            if (!(jb.has("result"))) {
                                return;
                            }
                            if (msgType.equals("ota_upgrade")) {
                                String result = jb.getString("result");
                                if (result.equals("success")) {
                                    Log.v(TAG, "ota升级设置成功");
                                    // On success the device reboots into recovery. Failure and
                                    // unknown results are only logged, and the dialog stays as it
                                    // is.
                                    Api.rebootEnterRecovery();

                                } else if (result.equals("failure")) {
                                    if (jb.has("msg")) Log.v(TAG, "ota升级设置失败 = " + jb.getString("msg"));
                                    else Log.v(TAG, "ota升级设置失败");

                                } else {
                                    Log.v(TAG, "ota升级:未知错误");
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.v(TAG, "Exception = " + Log.getStackTraceString(e));
                    }
                }
            });
        }

    };

    private void DownloadUpdateZip() {
        // Each call starts a new worker thread with its own HttpDownloader, which is disconnected
        // after downFile returns.
        new Thread() {
            @Override
            public void run() {
                //下载升级包，成功后交给系统OTA升级
                long startTime = System.currentTimeMillis();
                HttpDownloader httpDownLoader = new HttpDownloader(mContext);
                httpDownLoader.setOnCallBack(mOnCallBackHttp);
                // Writes to /cache/backup/update.zip, the same path later passed to otaUpgrade. A
                // return of 0 is treated as success and any other value as failure.
                final int ret = httpDownLoader.downFile(mUrl, "/cache/backup", "update.zip");
                httpDownLoader.disConnect();
                // Pads the run to at least one second before reporting. A download that ends after
                // 300 ms sleeps 1000 - 300 = 700 ms more; a slower one does not sleep.
                if ((System.currentTimeMillis() - startTime) < (1 * 1000)) {
                    try {
                        Thread.sleep((1 * 1000) - (System.currentTimeMillis() - startTime));
                    } catch (InterruptedException e) {
                        Log.v(TAG, "update Exception = " + Log.getStackTraceString(e));
                    }
                }
                // The outcome is handled on the UI thread because it changes the dialog's views.
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (ret == 0) {
                            Log.i(TAG, "download ok = !!!");
                            Api.otaUpgrade("/cache/backup/update.zip", "zh-CN", mOnCallOtaUpgrde);
                        } else {
                            Log.i(TAG, "download ng = !!!");
                            TextView tv1 = findViewById(R.id.dialog_message_error);
                            tv1.setText(R.string.message_error);
                            SeekBar sb = findViewById(R.id.seek_bar);
                            sb.setProgress(0);
                            sb.setVisibility(View.INVISIBLE);
                            if(mIsAuto){
                                // Auto mode retries on a new thread after 60 seconds, repeating
                                // the same reset and download steps. It keeps retrying for as long
                                // as downloads fail.
                                new Thread() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep((60 * 1000));
                                        } catch (InterruptedException e) {
                                            Log.v(TAG, "update Exception = " + Log.getStackTraceString(e));
                                        }
                                        mActivity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                mNowWait = true;
                                                TextView tv1 = findViewById(R.id.dialog_message_error);
                                                tv1.setText("");
                                                SeekBar sb = findViewById(R.id.seek_bar);
                                                sb.setVisibility(View.VISIBLE);
                                                sb.setProgress(0);
                                                DownloadUpdateZip();
                                            }
                                        });
                                    }
                                }.start();
                            }
                        }
                        // Manual mode restores OK and its label after every attempt, success or
                        // failure, so the user can try again.
                        if(!mIsAuto) {
                            findViewById(R.id.dialog_exit_ok).setEnabled(true);
                            Button bt = findViewById(R.id.dialog_exit_ok);
                            bt.setText(R.string.action_exit_ok);
                            if (!mHiddenExitButton) {
                                findViewById(R.id.dialog_exit_cancell).setEnabled(true);
                                findViewById(R.id.dialog_exit_cancell).setVisibility(View.VISIBLE);
                                findViewById(R.id.dialog_view1).setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
                // Runs right after the UI work is posted, not after that work has run.
                mNowWait = false;
            }
        }.start();
    }

    @Override
    public void onBackPressed() {
    }

    public interface OnCallBack {
        void ExitDialogBack();
    }


}
