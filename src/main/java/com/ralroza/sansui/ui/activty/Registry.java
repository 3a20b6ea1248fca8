/*
 * Runs the phone verification step for either account registration or password reset, with the
 * mode taken from the "act_type" intent extra. onCreate binds the views and a shared text watcher
 * that keeps the next button enabled only while the input passes validation. The get-code button
 * starts a countdown and requests an SMS code, and the next button checks the code with the
 * server. The mode-dependent verifyCodeType is shared by both requests, and a successful check
 * hands phone, code and mode to EnterPassword.
 */
package com.ralroza.sansui.ui.activty;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralroza.sansui.BaseActivity;
import com.ralroza.sansui.R;
import com.ralroza.sansui.common.HTTPCode;
import com.ralroza.sansui.common.VerifyCodeType;
import com.ralroza.sansui.http.Http;
import com.ralroza.sansui.utils.InputValidationUtils;
import com.ralroza.sansui.utils.MyLog;
import com.ralroza.sansui.utils.OKHttpUitls;
import com.ralroza.sansui.utils.ToolAll;
import com.ralroza.sansui.utils.ViewUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 1 注册， 2 忘记密码
 */
public class Registry extends BaseActivity implements View.OnClickListener {

    /**
     * Values of the "act_type" extra; ACT_REGISTRY_CODE is also the default when the extra is
     * absent.
     */
    public static final int ACT_REGISTRY_CODE = 1;
    public static final int ACT_FORGOT_CODE = 2;
    private static final String TAG = "Registry";

    private TextView tv_title;
    private View ll_back;
    private EditText et_code_phone, et_code_code;
    private TextView tv_get_code;
    private View rl_code;
    private Button bt_next;
    private View ll_xieyi;
    private CheckBox cb_xiyeyi;
    private TextView tv_have_user;
    /**
     * Countdown length in seconds; the timer runs 60 * 1000 = 60000 ms in 1000 ms ticks.
     */
    private int countdownTime = 60;
    /**
     * Held so onDestroy can cancel it; stays null until a code has been requested.
     */
    private CountDownTimer codeTimer;
    /**
     * Decides whether the agreement checkbox must be ticked and is forwarded unchanged to the next
     * screen.
     */
    private int actTypeCode = ACT_REGISTRY_CODE;

    /**
     * Set by showRegistryCodeVerify or showForgotCodeVerify; its getType() is sent as messageType
     * when requesting a code and as type when checking it.
     */
    private VerifyCodeType verifyCodeType = VerifyCodeType.LOGON;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_registry);
        tv_title = findViewById(R.id.tv_title);
        ll_back = findViewById(R.id.ll_back);
        et_code_phone = findViewById(R.id.et_code_phone);
        et_code_code = findViewById(R.id.et_code_code);
        tv_get_code = findViewById(R.id.tv_get_register_code);
        rl_code = findViewById(R.id.rl_code_register);
        bt_next = findViewById(R.id.bt_next);
        ll_xieyi = findViewById(R.id.ll_xieyi);
        cb_xiyeyi = findViewById(R.id.cb_xieyi);
        tv_have_user = findViewById(R.id.tv_have_user);

        // Any value other than 1 falls into the else branch below and opens the forgot-password
        // mode.
        actTypeCode = getIntent().getIntExtra("act_type", ACT_REGISTRY_CODE);

        ll_back.setOnClickListener(this);
        tv_get_code.setOnClickListener(this);

        bt_next.setOnClickListener(this);
        // 有账号
        tv_have_user.setOnClickListener(this);

        // One watcher serves both fields, so a change in either re-evaluates the phone and code
        // together.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkNextConditions(et_code_phone.getText().toString(),et_code_code.getText().toString());
            }
        };
        et_code_phone.addTextChangedListener(textWatcher);
        et_code_code.addTextChangedListener(textWatcher);

        // Must run after the views are bound, because both mode setups write to tv_title and
        // change visibility.
        if (actTypeCode == ACT_REGISTRY_CODE) {
            showRegistryCodeVerify();
        } else {
            showForgotCodeVerify();
        }
    }
    // 注册
    private void showRegistryCodeVerify() {
        verifyCodeType = VerifyCodeType.LOGON;
        tv_title.setText(getResources().getString(R.string.register));
        ll_xieyi.setVisibility(View.VISIBLE);
        tv_have_user.setVisibility(View.VISIBLE);

        // The agreement text and its links are only set up in registry mode, where the agreement
        // row is shown.
        TextView tv_xieyi = findViewById(R.id.tv_xieyi);
        //  用户协议与隐私协议（协议为超链接）
        ViewUtil.setUserPrivacySpannableStr(this, tv_xieyi);
    }

    // 忘记密码
    private void showForgotCodeVerify() {
        verifyCodeType = VerifyCodeType.FORGOT;
        tv_title.setText(getResources().getString(R.string.forget_pwd));
        // The agreement row is hidden here, and the checkbox test in onClick applies only to
        // ACT_REGISTRY_CODE, so a reset never needs it.
        ll_xieyi.setVisibility(View.GONE);
        tv_have_user.setVisibility(View.GONE);
    }

    /**
     * The enabled rule lives in InputValidationUtils.isValidInput; the selected state mirrors it
     * so the button can be styled to match.
     */
    private void checkNextConditions(String phoneno, String code) {
        boolean validInput = InputValidationUtils.isValidInput(phoneno, code);
        bt_next.setSelected(validInput);
        bt_next.setEnabled(validInput);

        if (validInput) {
            Log.d(TAG, "可以点击了");
        } else {
            Log.d(TAG, "不可以点击");
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_back:
                finish();
                break;
            case R.id.tv_get_register_code:
                // Spaces are stripped first, so "138 1234 5678" is matched against ToolAll.phone
                // as "13812345678".
                if (!ToolAll.judge(et_code_phone.getText().toString().replace(" ", "").trim(), ToolAll.phone)) {//判断手机号码是否正确
                    Toast.makeText(Registry.this, "请输入正确的手机格式", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The button stays disabled until onFinish, so no second timer or request can
                // start during the countdown; the countdown begins before the request and runs
                // whatever its result.
                tv_get_code.setEnabled(false);
                tv_get_code.setSelected(true);
                // onTick shows whole seconds by integer division, e.g. 42700 ms remaining shows 42
                // followed by the R.string.s text.
                codeTimer = new CountDownTimer(countdownTime * 1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        tv_get_code.setText(millisUntilFinished / 1000 + getResources().getString(R.string.s));
                    }

                    @Override
                    public void onFinish() {
                        tv_get_code.setEnabled(true);
                        tv_get_code.setSelected(false);
                        tv_get_code.setText(getResources().getString(R.string.get_code));
                    }
                }.start();
                //发送网络请求
                //获取短信验证码的函数
                getCode(et_code_phone.getText().toString().replace(" ", "").trim());
                break;
            // Checks run in order (agreement in registry mode, phone format, non-empty code), and
            // the first failure shows a toast and returns without contacting the server.
            case R.id.bt_next:
                // 注册需要勾选
                if (actTypeCode == ACT_REGISTRY_CODE && !cb_xiyeyi.isChecked()) {
                    Toast.makeText(Registry.this, getResources().getString(R.string.please_check_the_terms), Toast.LENGTH_SHORT).show();
                    return;
                }


                if (!ToolAll.judge(et_code_phone.getText().toString().replace(" ", "").trim(), ToolAll.phone)) {//判断手机号码是否正确
                    Toast.makeText(Registry.this, "请输入正确的手机格式", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The code is only trimmed, while the phone also has inner spaces removed.
                if (TextUtils.isEmpty(et_code_code.getText().toString().trim())) {
                    Toast.makeText(Registry.this, "验证码不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }

                //校验验证码
                String clientId = "100";
                codeCheck(clientId, et_code_code.getText().toString().trim(), et_code_phone.getText().toString().replace(" ", "").trim());

                break;
            // Like the back button, this only closes the screen.
            case R.id.tv_have_user:
                finish();
                break;
        }
    }


    /**
     * 校验验证码
     */
    private void codeCheck(String clientId, String code, String phoneno) {
        // Builds a GET URL carrying the code, the cleaned phone and the current verifyCodeType,
        // then reacts in the listener: a matching OK code moves on, "500" shows the server's own
        // msg, and any other code or unparsable body shows a generic wrong-code toast.
        try {
            OKHttpUitls okHttpUitls = new OKHttpUitls();
            String url = Http.codeCheckUrl + "?code=" + code + "&phoneNumber=" + phoneno + "&type=" + (verifyCodeType.getType());
            okHttpUitls.get(url);
            OKHttpUitls.OKHttpGetListener getListener = new OKHttpUitls.OKHttpGetListener() {
                @Override
                public void error(String error) {
                    MyLog.e("验证码接口错误:" + error);
                    Toast.makeText(Registry.this, "验证码错误", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void success(String resultData) {
                    MyLog.e("账号登录成功:" + resultData);
                    try {
                        JSONObject jsonObject = new JSONObject(resultData);
                        // The code field is compared as a string with HTTPCode.OK.getCode(); a
                        // missing field throws JSONException and lands in the catch below.
                        if (jsonObject.getString("code").equals(HTTPCode.OK.getCode())) {
                            goNextAct();
                        } else if (jsonObject.getString("code").equals("500")) {
                            Toast.makeText(Registry.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(Registry.this, "验证码错误", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(Registry.this, "验证码错误", Toast.LENGTH_SHORT).show();
                    }
                }
            };
            okHttpUitls.setOnOKHttpGetListener(getListener);
        } catch (Exception e) {
            // Failures while setting up the request are only printed; the user sees no message.
            e.printStackTrace();
        }
    }

    /**
     * 获取短信验证码
     */
    public void getCode(String phoneno) {
        // Requests an SMS for the given phone using verifyCodeType as messageType and
        // Http.clientId, reporting the outcome only as a toast.
        try {
            OKHttpUitls okHttpUitls = new OKHttpUitls();
            String url = Http.smsUrl + "?messageType=" + (verifyCodeType.getType()) +
                    "&phone=" + phoneno + "&clientId=" + Http.clientId;
            okHttpUitls.get(url);
            OKHttpUitls.OKHttpGetListener getListener = new OKHttpUitls.OKHttpGetListener() {
                @Override
                public void error(String error) {
                    MyLog.e("验证码出现异常:" + error);
                    Toast.makeText(Registry.this, "发送验证码失败", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void success(String resultData) {
                    MyLog.e("验证码获取成功:" + resultData);
                    try {
                        JSONObject jsonObject = new JSONObject(resultData);
                        // Only an OK code shows "sent"; a non-OK code gives a failure toast, while
                        // the countdown started in onClick keeps running either way.
                        if (jsonObject.getString("code").equals(HTTPCode.OK.getCode())) {
                            Toast.makeText(Registry.this, "验证码已发送", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(Registry.this, "获取验证码失败", Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        Toast.makeText(Registry.this, "发送验证码失败", Toast.LENGTH_SHORT).show();
                    }
                }
            };
            okHttpUitls.setOnOKHttpGetListener(getListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops a running countdown so its callbacks no longer update tv_get_code after the activity
     * is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when no code was ever requested.
        if (codeTimer != null) {
            codeTimer.cancel();
        }
    }

    /**
     * Phone and code are read from the fields again when the server answers, so the values at that
     * moment are what EnterPassword receives.
     */
    public void goNextAct() {
        Bundle bundle = new Bundle();
        bundle.putString("phone", et_code_phone.getText().toString().replace(" ", "").trim());
        bundle.putString("code", et_code_code.getText().toString().trim());
        bundle.putInt("act_type", actTypeCode);
        goTo(EnterPassword.class, bundle);

    }
}
