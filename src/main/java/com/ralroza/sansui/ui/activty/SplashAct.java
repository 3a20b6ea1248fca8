/*
 * Routes the app at launch without showing any layout: it reads the saved phone, password and
 * privacy-consent flag, opens MainActivity only when consent is true and both strings are
 * non-empty, and otherwise opens LoginAct.
 */
package com.ralroza.sansui.ui.activty;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.ralroza.sansui.BaseActivity;
import com.ralroza.sansui.app.App;
import com.ralroza.sansui.utils.SharedPreferencesHelper;

public class SplashAct extends BaseActivity {


    private String phone;
    private String password;
    private Boolean isPrivacyClause;
    private SharedPreferencesHelper sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp = App.getSP();

        phone = (String) sp.getSharedPreference("phone", "");
        password = (String) sp.getSharedPreference("password", "");
        // The default false means a user who never accepted the privacy terms is always sent to
        // login.
        isPrivacyClause = (boolean) sp.getSharedPreference("isPrivacyClause", false);
        if (isPrivacyClause == true && !TextUtils.isEmpty(phone) && !TextUtils.isEmpty(password)) {
            startActivity(new Intent(this, MainActivity.class));
        } else {
            startActivity(new Intent(this, LoginAct.class));
        }
        // Finishing here keeps the splash screen out of the back stack.
        finish();
    }
}
