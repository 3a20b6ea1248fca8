/*
 * Base activity that adds each new instance to the shared AppManager. It offers shortcuts for
 * starting another activity, with or without extras and with or without a result request code. It
 * also pins the font scale to 1.0, so text size ignores the system setting.
 */
package com.ralroza.sansui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.ralroza.sansui.app.AppManager;

/**
 * Activity基类
 */
public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Adds this instance to the app-wide AppManager on every creation, including re-creation
        // after a configuration change.
        AppManager.getAppManager().addActivity(this);
    }

    //无参跳转
    public void goTo(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }
    //有参跳转
    public void goTo(Class<?> cls, Bundle bundle) {
        Intent intent = new Intent();
        intent.setClass(this, cls);
        // A null bundle is allowed and simply sends no extras.
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }
    //回调跳转
    public void goToForResult(Class<?> cls, int requestCode) {
        this.startActivityForResult(new Intent(this, cls), requestCode);
    }

    public void goToResult(Class<?> cls, Bundle bundle, int requestCode) {
        Intent intent = new Intent();
        intent.setClass(this, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        //关闭系统的字体缩放功能
        overrideFontScale(base);
    }

    //替换系统配置
    private void overrideFontScale(Context context){
        if (context == null){
            return;
        }
        // The base context's configuration gets fontScale forced to 1.0 and is applied as an
        // override, so this activity's resources render at normal text size.
        Configuration configuration = context.getResources().getConfiguration();
        configuration.fontScale = 1.0f;
        applyOverrideConfiguration(configuration);
    }
}
