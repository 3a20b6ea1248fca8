/*
 * Hosts DialogUpdate as its only content, filling it from the "file_path", "version",
 * "description" and "force_upgrade" intent extras and closing the activity when the dialog reports
 * that it has exited.
 */
package com.ralroza.sansui.ui.activty;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralroza.sansui.DialogUpdate;

public class UpdateActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String fileUrl = intent.getStringExtra("file_path");
        String version = intent.getStringExtra("version");
        String description = intent.getStringExtra("description");
        String force_upgrade = intent.getStringExtra("force_upgrade");

        DialogUpdate dialog = new DialogUpdate(this);
        dialog.setActivity(UpdateActivity.this);
        dialog.setOnCallBack(mOnCallBackUpdate);
        dialog.getWindow().setWindowAnimations(0);
        // Touches outside the dialog are ignored, so the user has to go through the dialog's own
        // controls.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // These values are set after show(), so the dialog is already displayed when its URL and
        // texts are filled in.
        dialog.setUrl(fileUrl);
        dialog.setTextMessage(description);
        dialog.setTextVersionInfo(version);
        dialog.setForceUpgrade(force_upgrade);
    }

    /**
     * Without this finish the activity would stay behind the closed dialog as an empty screen.
     */
    DialogUpdate.OnCallBack mOnCallBackUpdate = new DialogUpdate.OnCallBack() {
        @Override
        public void ExitDialogBack() {   //对话框退出时关闭页面
            finish();
        }
    };


}
