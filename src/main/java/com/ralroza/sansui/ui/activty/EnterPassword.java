/*
 * Takes a new password, typed twice, for the phone number and verification code that arrive as
 * intent extras, and sends it to either the registration endpoint or the password reset endpoint.
 * The act_type extra picks the endpoint and also sets the title. Both fields share one text
 * watcher, so any edit re-checks the pair and turns the complete button on or off. A click then
 * checks the trimmed values again: not empty, equal, and 6 to 12 characters long. The server's
 * JSON reply decides which toast appears and whether the login screen opens, carrying the phone
 * and password only after registration.
 */
package com.ralroza.sansui.ui.activty;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralroza.sansui.BaseActivity;
import com.ralroza.sansui.R;
import com.ralroza.sansui.common.HTTPCode;
import com.ralroza.sansui.http.Http;
import com.ralroza.sansui.utils.InputValidationUtils;
import com.ralroza.sansui.utils.MyLog;
import com.ralroza.sansui.utils.OKHttpUitls;
import com.ralroza.sansui.utils.ToolAll;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EnterPassword extends BaseActivity implements View.OnClickListener {

    private String phone;//用户手机号
    private String code;//验证码
    private View bt_back;
    private Button bt_complete;//完成
    private EditText et_enter_password;//设置密码
    private EditText et_enter_password2;//二次确认密码
    private ImageView iv_eye;//显示密码输入
    private ImageView iv_eye2;
    private View rl_enter_register;
    private TextView tv_title;
    private static final String TAG = "EnterPasswordActivity";
    private int actTypeCode = Registry.ACT_REGISTRY_CODE; // 默认是注册：1注册，其他为忘记密码
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_enter_password);
        // getStringExtra returns null when the extra is absent, and phone and code are put into
        // the request as they are, so a missing extra is sent as null.
        phone = getIntent().getStringExtra("phone");
        code = getIntent().getStringExtra("code");
        // If the extra is missing, this falls back to registering.
        actTypeCode = getIntent().getIntExtra("act_type",Registry.ACT_REGISTRY_CODE);
        tv_title =  findViewById(R.id.tv_title);
        bt_back =   findViewById(R.id.bt_back);
        bt_complete = findViewById(R.id.bt_complete);
        et_enter_password =  findViewById(R.id.et_enter_password);
        et_enter_password2 = findViewById(R.id.et_enter_password2);
        iv_eye =  findViewById(R.id.iv_eye);
        iv_eye2 =  findViewById(R.id.iv_eye2);
        rl_enter_register =   findViewById(R.id.rl_enter_register);
        bt_complete.setOnClickListener(this);
        bt_back.setOnClickListener(this);
        iv_eye.setOnClickListener(this);
        iv_eye2.setOnClickListener(this);

        // Reads both fields whichever one changed, so editing either box re-judges the pair as a
        // whole.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                String pwd = et_enter_password.getText().toString();
                String repeatpwd = et_enter_password2.getText().toString();
                checkNextConditions(pwd, repeatpwd);
            }
        };
        et_enter_password.addTextChangedListener(watcher);
        et_enter_password2.addTextChangedListener(watcher);

        String title = "";
        if(actTypeCode ==Registry.ACT_REGISTRY_CODE){
            title = getResources().getString(R.string.register);
        }else {
            title = getResources().getString(R.string.forget_pwd) ;
        }
        tv_title.setText(title);

        // The 12 here matches the upper length bound that onClick enforces before submitting.
        ToolAll.setEditTextPwd(et_enter_password,12);
        ToolAll.setEditTextPwd(et_enter_password2,12);
    }

    private void checkNextConditions(String... values) {
        boolean canclick = InputValidationUtils.isCodeOrPwdValid(values);
        // Selected and enabled are set together, so the button's look and its clickability always
        // agree.
        bt_complete.setSelected(canclick);
        bt_complete.setEnabled(canclick);
        if (canclick) {
            Log.d(TAG, "可以点击了");
        } else {
            Log.d(TAG, "不可以点击");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_back:
                finish();
                break;
            case R.id.bt_complete:
                // Both values are trimmed before checking, so " abc123 " counts as "abc123" with
                // length 6 and passes. The password sent is also re-read and trimmed, so edge
                // spaces never reach the server.
                String pwd1 = et_enter_password.getText().toString().trim();
                String pwd2 = et_enter_password2.getText().toString().trim();
                // The checks run in order and only the first failure is shown, so two different
                // passwords that are also too short report the mismatch, not the length.
                if (TextUtils.isEmpty(pwd1) || TextUtils.isEmpty(pwd2)) {
                    // 密码为空
                    Toast.makeText(EnterPassword.this,"密码不能为空",Toast.LENGTH_SHORT).show();
                } else if (!pwd1.equals(pwd2)) {
                    // 密码不相等
                    Toast.makeText(EnterPassword.this,"两次密码不一致",Toast.LENGTH_SHORT).show();
                } else if (pwd1.length() < 6 || pwd1.length() > 12) {
                    // Bounds are inclusive: lengths 6 and 12 pass, while 5 and 13 land here.
                    Toast.makeText(EnterPassword.this,"密码必须是大于6位小于12的数字或字母",Toast.LENGTH_SHORT).show();
                } else {
                    // 密码符合条件
                    if(actTypeCode ==Registry.ACT_REGISTRY_CODE){//注册
                      register("",code,et_enter_password.getText().toString().trim(),phone);
                    }else {//修改密码
                        forgot("",code,et_enter_password.getText().toString().trim(),phone);
                    }
                }
                break;
            case R.id.iv_eye://第一个密码框的
                // Changing the input type can move the cursor, so its position is read first and
                // restored afterwards.
                int position = et_enter_password.getSelectionStart(); // 光标的位置
                // The icon's selected state is the visibility flag: selected means the text is
                // shown as plain characters. Each click flips both the flag and the input type.
                if ((iv_eye.isSelected())) {
                    et_enter_password.setInputType(
                            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    iv_eye.setSelected(false);
                } else {
                    et_enter_password.setInputType(
                            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    iv_eye.setSelected(true);
                }
                et_enter_password.setSelection(position); // 设置光标的位置
                break;
            // Works like the first eye icon but on its own field and flag, so the two boxes are
            // shown or hidden separately.
            case R.id.iv_eye2://第二个密码框的
                int position2 = et_enter_password2.getSelectionStart(); // 光标的位置
                if ((iv_eye2.isSelected())) {
                    et_enter_password2.setInputType(
                            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    iv_eye2.setSelected(false);
                } else {
                    et_enter_password2.setInputType(
                            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    iv_eye2.setSelected(true);
                }
                et_enter_password2.setSelection(position2); // 设置光标的位置
                break;
        }
    }

    /**
     * 注册
     * 请求
     */

    public void register(String name, String code, String pass, String phone){
        try {
            String registryUrl = Http.registryUrl;
            OKHttpUitls okHttpUitls = new OKHttpUitls();
            HashMap<String,String> param = new HashMap<>();
            // The request is a flat string map of clientId, code, password and phoneNumber, and
            // forgot sends the same keys.
            param.put("clientId", Http.clientId);
            param.put("code",code);
            param.put("password",pass);
            param.put("phoneNumber",phone);
            okHttpUitls.post(param,registryUrl);
            okHttpUitls.setOnOKHttpGetListener(new OKHttpUitls.OKHttpGetListener() {
                @Override
                public void error(String error) {
                    // A transport-level error always gives the generic registration failure toast,
                    // whatever the error text says.
                    MyLog.e("注册:" + error);
                    Toast.makeText(EnterPassword.this, "注册失败", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void success(String response) {

                    MyLog.e("注册:" + response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // The server's "code" field decides the outcome: "200" is success, "500"
                        // shows the server's "msg", and anything else shows a generic failure, as
                        // does a body that is not JSON or has no "code".
                        if(jsonObject.getString("code").equals(HTTPCode.OK.getCode())){
                            Toast.makeText(EnterPassword.this, "注册成功", Toast.LENGTH_SHORT).show();
                            // After a successful registration the login screen gets the phone and
                            // the submitted password through the bundle.
                            Bundle bundle = new Bundle();
                            bundle.putString("phone", EnterPassword.this.phone);
                            bundle.putString("password", pass);
                            goTo(LoginAct.class, bundle);
                        }else if(jsonObject.getString("code").equals("500")){
                            // For "500" the server's own "msg" is shown. If "msg" is missing,
                            // getString throws and the catch below shows the generic failure
                            // instead.
                            Toast.makeText(EnterPassword.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                        }else {
                            Toast.makeText(EnterPassword.this, "注册失败", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(EnterPassword.this, "注册失败", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 忘记密码
     */

    public void forgot(String name, String code, String pass, String phone){
        // Mirrors register step for step with the reset URL and its own messages, except that
        // success opens the login screen with no extras.
        try {
            String forgotUrl = Http.forgotUrl;
            OKHttpUitls okHttpUitls = new OKHttpUitls();
            HashMap<String,String> param = new HashMap<>();
            param.put("clientId", Http.clientId);
            param.put("code",code);
            param.put("password",pass);
            param.put("phoneNumber",phone);
            okHttpUitls.post(param,forgotUrl);
            okHttpUitls.setOnOKHttpGetListener(new OKHttpUitls.OKHttpGetListener() {
                @Override
                public void error(String error) {
                    MyLog.e("修改密码:" + error);
                    Toast.makeText(EnterPassword.this, "修改密码失败", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void success(String response) {
                    MyLog.e("修改密码:" + response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // Uses the same reply rules as register: the OK code means success, "500"
                        // shows "msg", and anything else or unparsable JSON shows the generic
                        // failure.
                        if(jsonObject.getString("code").equals(HTTPCode.OK.getCode())){
                            Toast.makeText(EnterPassword.this, "修改密码成功", Toast.LENGTH_SHORT).show();
                            startActivity(new Intent(EnterPassword.this, LoginAct.class));
                        }else if(jsonObject.getString("code").equals("500")){
                            Toast.makeText(EnterPassword.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                        }else {
                            Toast.makeText(EnterPassword.this, "修改密码失败", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(EnterPassword.this, "修改密码失败", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
