/*
 * Reacts to three system broadcasts. On boot it hands off to RalrozaService with a boot_first
 * extra. On media mount or eject it shows a long toast naming the volume by the last segment of
 * its path. The primary emulated storage path produces no toast, so only other volumes are
 * announced.
 */
package com.ralroza.sansui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.ralroza.sdk.Api;

public class RalrozaReceiver extends BroadcastReceiver {
    private static final String TAG = "RalrozaReceiver";

    private static final String ACTION_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
    private static final String ACTION_MEDIA_MOUNTED = "android.intent.action.MEDIA_MOUNTED";
    private static final String ACTION_MEDIA_EJECT = "android.intent.action.MEDIA_EJECT";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(TAG, "intent.getAction() = " + intent.getAction());
        // Each branch compares the action against its constant; any other action ends after the
        // log line.
        if( intent.getAction().equals(ACTION_BOOT_COMPLETED) )  //开机启动
        {
            // On boot, syncs status and then starts this app's RalrozaService, passing
            // boot_first as the string "true".
            Api.syncSystemStatus(context);

            Intent mIntent = new Intent(context, RalrozaService.class);
            mIntent.putExtra("boot_first","true");
            // 启动对应intent
            context.startService(mIntent);
        } else if( intent.getAction().equals(ACTION_MEDIA_MOUNTED) )  //存储映射
        {
            // For media broadcasts the intent data is the mount point as a file URI, so getPath
            // gives the volume directory.
            String xpath = intent.getData().getPath();
            if( !xpath.equals("/storage/emulated/0"))
            {
                Log.v(TAG, "xpath = " + xpath);
                // Example: "/storage/usb0" has its last slash at 8, so the toast appends "(usb0)".
                // A found index is always below the length, so the plain notice is shown only when
                // the path has no slash.
                int last_index = xpath.lastIndexOf('/');
                String notice = context.getResources().getString(R.string.string_mounted);
                if( last_index > -1 && last_index < xpath.length() )
                {
                    Toast.makeText(context,notice+" (" + xpath.substring(last_index+1) + ")",Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context,notice,Toast.LENGTH_LONG).show();
                }
            }

        } else if( intent.getAction().equals(ACTION_MEDIA_EJECT) ) //存储解除映射
        {
            String xpath = intent.getData().getPath();
            if( !xpath.equals("/storage/emulated/0"))
            {
                Log.v(TAG, "xpath = " + xpath);
                int last_index = xpath.lastIndexOf('/');
                // Same formatting as the mount branch, but with the unmount string resource.
                String notice = context.getResources().getString(R.string.string_umounted);
                if( last_index > -1 && last_index < xpath.length() )
                {
                    Toast.makeText(context,notice+" (" + xpath.substring(last_index+1) + ")",Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context,notice,Toast.LENGTH_LONG).show();
                }
            }
        }
    }

}
