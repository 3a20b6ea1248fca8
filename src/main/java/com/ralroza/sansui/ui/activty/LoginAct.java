/*
 * Runs a login screen with two modes, password login and SMS-code login, and the string modeType
 * records which one is showing. onCreate clears the stored token, binds the views, starts in
 * password mode and asks for runtime permissions. A login click checks the agreement box and the
 * phone format, then posts the form through OKHttpUitls. When the reply's code matches
 * HTTPCode.OK, the phone and the "data" token go into shared preferences, the inputs are cleared
 * and MainActivity opens. Requesting a code starts a 60-second countdown on the button before the
 * SMS GET is sent. Register and forgot-password both open Registry, told apart only by an act_type
 * extra.
 */
package com.ralroza.sansui.ui.activty;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralroza.sansui.BaseActivity;
import com.ralroza.sansui.R;
import com.ralroza.sansui.app.App;
import com.ralroza.sansui.common.HTTPCode;
import com.ralroza.sansui.data.UserInfo;
import com.ralroza.sansui.http.Http;
import com.ralroza.sansui.permission.PermissionListener;
import com.ralroza.sansui.permission.PermissionRequest;
import com.ralroza.sansui.utils.MyLog;
import com.ralroza.sansui.utils.OKHttpUitls;
import com.ralroza.sansui.utils.SharedPreferencesHelper;
import com.ralroza.sansui.utils.ToolAll;
import com.ralroza.sansui.utils.ViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description : 登录页面
 */
public class LoginAct extends BaseActivity implements View.OnClickListener {
    /**
     * Log tag for the Log.d and Log.e calls here; the network callbacks log through MyLog instead.
     */
    private final static String TAG = "Login:==";
    private Button bt_login;
    private TextView bt_register;
    private TextView tv_forgot_pwd;
    private CheckBox cb_xieyi;
    private TextView tv_xieyi;
    private EditText et_user_name;
    private EditText et_phone;
    private EditText et_login_password;
    private EditText et_code;
    private ImageView iv_eye;
    private TextView tv_get_login_code;
    private TextView tv_login_type;
    private View rl_password_mode;
    private View rl_code_mode;
    private SharedPreferencesHelper sp;
    /**
     * Every permission here is requested in one runtime call from initPermissions, and only on API
     * 23 or higher.
     */
    private String[] requestPermissionArray =
            {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.CAMERA

            };
    /**
     * Replaced by the list the permission callback reports as refused; it stays empty if all were
     * granted or the request never ran.
     */
    private List<String> deniedPermissionList = new ArrayList<>();

    /**
     * Holds "passwordLogin" or "codeLogin", set only by showPasswordLogin and showCodeLogin.
     * onClick reads it, and so does the login reply handler when it picks which phone field to
     * store.
     */
    private String modeType = "";
    /**
     * Length of the countdown in seconds; it is multiplied by 1000 for CountDownTimer, so 60
     * becomes 60000 ms in 1000 ms ticks.
     */
    private int countdownTime = 60; // 获取验证码倒计时
    /**
     * Null until the first code request, and replaced on each one; onDestroy cancels it so its
     * callbacks stop updating the button.
     */
    private CountDownTimer codeTimer;
    /**
     * False means the password is masked; each tap on iv_eye flips it and switches the input type.
     */
    private boolean eyeVisible = false;
    /**
     * Prefill values for the password-mode fields: empty at first creation, then overwritten from
     * intent extras in onNewIntent.
     */
    private String phone = "";
    private String pwd = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_login_page);
        sp = App.getSP();
        // Each new creation of this screen wipes the stored session token; only a successful login
        // reply writes a new one.
        sp.put("token","");
        init();
        // Has to run after init, because it touches views that init looks up; password mode is the
        // starting mode.
        showPasswordLogin();
        initPermissions();
    }

    private void init(){
        rl_password_mode = findViewById(R.id.rl_password_mode);
        rl_code_mode = findViewById(R.id.rl_code_mode);
        et_user_name = findViewById(R.id.et_pwd_phone);
        et_login_password = findViewById(R.id.et_login_password);
        et_phone = findViewById(R.id.et_code_phone);
        et_code = findViewById(R.id.et_code);
        iv_eye = findViewById(R.id.iv_eye);
        tv_get_login_code = findViewById(R.id.tv_get_login_code);

        cb_xieyi = findViewById(R.id.cb_xieyi);
        tv_xieyi = findViewById(R.id.tv_xieyi);
        bt_login = findViewById(R.id.bt_login);
        bt_register = findViewById(R.id.tv_register);
        tv_forgot_pwd = findViewById(R.id.tv_forgot_pwd);
        tv_login_type = findViewById(R.id.tv_login_type);

        ToolAll.setEditTextPwd(et_login_password, 12);
        ViewUtil.setUserPrivacySpannableStr(LoginAct.this,tv_xieyi);

        bt_login.setOnClickListener(this);
        bt_register.setOnClickListener(this);
        tv_forgot_pwd.setOnClickListener(this);
        iv_eye.setOnClickListener(this);
        tv_login_type.setOnClickListener(this);
        tv_get_login_code.setOnClickListener(this);
        Log.d(TAG, "phone === " + phone);
        // The password itself is never logged, only a mask that shows whether one is present.
        Log.d(TAG, "pwd === " + (TextUtils.isEmpty(pwd) ? "" : "******"));
        // At first creation phone and pwd are still empty strings, so both fields start blank.
        et_user_name.setText(phone);
        et_login_password.setText(pwd);
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent");
        // getStringExtra returns null when an extra is missing, so either field may be set to null
        // text.
        phone = intent.getStringExtra("phone");
        pwd = intent.getStringExtra("password");
        // Switches back to password mode so the refilled username and password are the fields on
        // show.
        showPasswordLogin();
        // The null checks cover an intent arriving before init has bound the views.
        if(null!=et_user_name){
            et_user_name.setText(phone);
        }

        if(null!=et_login_password){
            et_login_password.setText(pwd);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Each time the screen comes to the front, the stored BLE name and address are blanked.
        sp.put("bleName","");
        sp.put("bleAddress","");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (codeTimer != null) {
            codeTimer.cancel();
        }
    }

    private void initPermissions(){
        // Runtime requests only exist from API 23; on older systems the request is skipped
        // altogether.
        if (Build.VERSION.SDK_INT>=23){
            PermissionRequest permissionRequest = new PermissionRequest();
            permissionRequest.requestRuntimePermission(LoginAct.this, requestPermissionArray, new PermissionListener() {
                @Override
                public void onGranted() {
                    Log.d(TAG,"所有权限已被授予");
                }

                @Override
                public void onDenied(List<String> deniedPermissionList) {
                    // The parameter has the same name as the field, so LoginAct.this is needed to
                    // assign the field.
                    LoginAct.this.deniedPermissionList = deniedPermissionList;
                    for (String permission : deniedPermissionList) {
                        Log.e(TAG,"被拒绝权限：" + permission);
                    }
                }
            });
        }
    }

    // 账号密码登录模式
    private void showPasswordLogin() {
        // The password layout is shown and the code layout hidden, and the toggle text now offers
        // code login.
        modeType = "passwordLogin";
        rl_password_mode.setVisibility(View.VISIBLE);
        rl_code_mode.setVisibility(View.GONE);
        tv_forgot_pwd.setVisibility(View.VISIBLE);
        tv_login_type.setText(getString(R.string.code_login));
    }
    // 验证码登录模式
    private void showCodeLogin() {
        modeType = "codeLogin";
        rl_password_mode.setVisibility(View.GONE);
        rl_code_mode.setVisibility(View.VISIBLE);
        tv_forgot_pwd.setVisibility(View.GONE);
        // Entering code mode clears any code typed earlier; the phone field keeps its text.
        et_code.setText("");
        tv_login_type.setText(getString(R.string.password_login));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bt_login: // 登录
                // The agreement box gates both modes: while it is unchecked, no request is sent.
                if(!cb_xieyi.isChecked()){
                    Toast.makeText(LoginAct.this,getResources().getString(R.string.please_check_the_terms),Toast.LENGTH_SHORT).show();
                    return;
                }
                if(modeType.equals("passwordLogin")){
                    // Spaces are stripped for the format check and for the number that is sent.
                    if(!ToolAll.judge(et_user_name.getText().toString().replace(" ","").trim(),ToolAll.phone)){
                        Toast.makeText(LoginAct.this, "请输入正确的手机格式", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The password check and the password sent are both trimmed, so leading or
                    // trailing spaces never reach the server.
                    if(TextUtils.isEmpty(et_user_name.getText().toString().trim()) || TextUtils.isEmpty(et_login_password.getText().toString().trim())){
                        Toast.makeText(LoginAct.this, "账号或密码不能为空", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Password mode sends an empty code with loginMode "password"; the phone is
                    // the space-stripped value checked above.
                    login(Http.clientId,"","password",et_login_password.getText().toString().trim(),et_user_name.getText().toString().replace(" ","").trim());
                }else if(modeType.equals("codeLogin")){
                    if(!ToolAll.judge(et_phone.getText().toString().replace(" ","").trim(),ToolAll.phone)){
                        Toast.makeText(LoginAct.this, "请输入正确的手机格式", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if(TextUtils.isEmpty(et_phone.getText().toString().trim()) || TextUtils.isEmpty(et_code.getText().toString().trim())){
                        Toast.makeText(LoginAct.this, "手机号或验证码不能为空", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Code mode sends an empty password with loginMode "code", so the server gets
                    // exactly one credential per mode.
                    login(Http.clientId,et_code.getText().toString().trim(),"code","",et_phone.getText().toString().replace(" ","").trim());
                }
                break;
            case R.id.iv_eye:   // 密码可见性切换
                eyeVisible = !eyeVisible;
                // Changing the input type moves the cursor, so its position is saved here and set
                // again after the change.
                int selection = et_login_password.getSelectionStart();//获取光标起始位置，以便于之后重新设置光标
                if (eyeVisible){
                    iv_eye.setImageResource(R.drawable.ic_eye_visible);
                    et_login_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);  //密码可见
                }else {
                    iv_eye.setImageResource(R.drawable.ic_eye_invisible);
                    et_login_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);  //密码不可见
                }
                et_login_password.setSelection(selection);
                break;
            case R.id.tv_forgot_pwd: // 忘记密码
                // Forgot-password and register open the same Registry screen, differing only in
                // the act_type passed.
                gotoVerifyCodeAct(Registry.ACT_FORGOT_CODE);
                break;
            case R.id.tv_get_login_code: // 获取验证码
                if(!ToolAll.judge(et_phone.getText().toString().replace(" ","").trim(),ToolAll.phone)){
                    Toast.makeText(LoginAct.this, "请输入正确的手机格式", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Disabling the button stops a second tap from starting another timer and request
                // during the countdown. An invalid number returns earlier and leaves the button
                // enabled.
                tv_get_login_code.setEnabled(false);
                tv_get_login_code.setSelected(true);
                // With 60 s the timer runs 60000 ms; onTick shows whole seconds by integer
                // division, so 59400 ms left shows 59 plus the R.string.s suffix.
                codeTimer = new CountDownTimer(countdownTime * 1000,1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        tv_get_login_code.setText(millisUntilFinished/1000 + getResources().getString(R.string.s));
                    }
                    @Override
                    public void onFinish() {
                        tv_get_login_code.setSelected(false);
                        tv_get_login_code.setEnabled(true);
                        tv_get_login_code.setText(getResources().getString(R.string.get_code));
                    }
                };
                // The countdown starts before the request and runs whatever the request returns,
                // so a failed send keeps the button disabled until onFinish.
                codeTimer.start();
                // Sends the same space-stripped phone that passed the format check, with
                // messageType "login".
                getCode("login",et_phone.getText().toString().replace(" ","").trim());
                break;
            case R.id.tv_login_type: // 登录方式切换
                // Any mode other than "codeLogin", even the empty initial value, switches to code
                // mode.
                if(modeType.equals("codeLogin")){
                    showPasswordLogin();
                }else {
                    showCodeLogin();
                }
                break;
            case R.id.tv_register:  // 注册
                gotoVerifyCodeAct(Registry.ACT_REGISTRY_CODE);
                break;
        }
    }

    /*
     * 获取验证码
     * */
    public void getCode(String messageType, String phone){
        try{
            // messageType, phone and clientId go into the URL as query parameters.
            String url = Http.smsUrl + "?messageType="+messageType+"&phone="+phone+"&clientId="+ Http.clientId;

            final OKHttpUitls okHttpUitls = new OKHttpUitls();
            okHttpUitls.get(url);
            okHttpUitls.setOnOKHttpGetListener(new OKHttpUitls.OKHttpGetListener() {
                @Override
                public void error(String error) {
                    // The failure shows a toast only; the countdown started by the click keeps
                    // running.
                    MyLog.e("验证码出现异常:"+error);
                    Toast.makeText(LoginAct.this, "发送验证码失败", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void success(String response) {
                    MyLog.e("验证码获取成功:"+response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // "code" is compared as a string. A reply without "code" counts as a
                        // failed send.
                        if(jsonObject.getString("code").equals(HTTPCode.OK.getCode())){
                            Toast.makeText(LoginAct.this, "验证码已发送", Toast.LENGTH_SHORT).show();
                        }else {
                            // If the reply has no "msg", getString throws and the generic failure
                            // toast below is shown instead.
                            String msg = jsonObject.getString("msg");
                            Toast.makeText(LoginAct.this, "获取验证码失败,"+msg, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(LoginAct.this, "发送验证码失败", Toast.LENGTH_SHORT).show();
                    }
                }
            });

        } catch(Exception e){
            // Exceptions thrown while building or issuing the request are only printed, and the
            // user sees nothing.
            e.printStackTrace();
        }
    }
    /*
     * 账号登陆
     * */
    public void login(String clientId,String code,String loginMode,String password,String phoneNumber){
        try{
            String url = Http.loginUrl;

            final OKHttpUitls okHttpUitls = new OKHttpUitls();
            // The body carries all five fields in every mode; the field not used by the mode is an
            // empty string.
            HashMap<String, String> map = new HashMap<>();
            map.put("clientId", Http.clientId);
            map.put("code", code);
            map.put("loginMode", loginMode);
            map.put("password", password);
            map.put("phoneNumber", phoneNumber);

            okHttpUitls.post(map, url);
            okHttpUitls.setOnOKHttpGetListener(new OKHttpUitls.OKHttpGetListener() {
                @Override
                public void error(String error) {
                    MyLog.e("账号登录失败:"+error);
                    Toast.makeText(LoginAct.this, "账号登录失败", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void success(String response) {
                    // the response carries the session token, so it is not logged
                    MyLog.e("账号登录成功");
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if(jsonObject.getString("code").equals(HTTPCode.OK.getCode())){
                            // modeType is read when the reply arrives, not when the request was
                            // sent, and it picks the field whose phone gets stored.
                            if("passwordLogin".equals(modeType)){
                                sp.put("phone",et_user_name.getText().toString().replace(" ","").trim());
                            }else{
                                sp.put("phone",et_phone.getText().toString().replace(" ","").trim());
                            }
                            // The session token is the "data" field of a successful reply. A reply
                            // without it counts as a failed login.
                            sp.put("token",jsonObject.getString("data"));
                            // Clears all inputs and unchecks the agreement, so a return to this
                            // screen needs fresh entry and agreement.
                            resetInfo();
                            goTo(MainActivity.class);
                        }else if(jsonObject.getString("code").equals("500")){
                            Toast.makeText(LoginAct.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Toast.makeText(LoginAct.this, "登录失败", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // A reply that is not JSON, or lacks "code", is a failed login.
                        Toast.makeText(LoginAct.this, "账号登录失败", Toast.LENGTH_SHORT).show();
                    }
                }
            });

        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /*
     * 获取用户信息
     * */
    private void getUserInfo() {
        try{
            // Sends a GET to Http.smsUrl with no query parameters and reads the reply as UserInfo
            // through Gson.
            String url = Http.smsUrl;

            final OKHttpUitls okHttpUitls = new OKHttpUitls();
            okHttpUitls.get(url);
            okHttpUitls.setOnOKHttpGetListener(new OKHttpUitls.OKHttpGetListener() {
                @Override
                public void error(String error) {
                    MyLog.e("获取用户信息接口异常:"+error);
                }

                @Override
                public void success(String response) {
                    MyLog.e("获取用户信息接口成功:"+response);
                    Gson gson = new Gson();
                    UserInfo userInfo = gson.fromJson(response, new TypeToken<UserInfo>(){}.getType());
                    // This code is compared as a number, while the login and code replies compare
                    // "code" as a string.
                    if(userInfo.getCode()==200){
                        Toast.makeText(LoginAct.this, "获取到用户信息", Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(LoginAct.this, "获取到用户信息失败", Toast.LENGTH_SHORT).show();
                    }
                }
            });

        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Only the text fields and the checkbox are reset; the mode, the eye state and any running
     * countdown stay as they are.
     */
    private void resetInfo(){
        et_login_password.setText("");
        et_user_name.setText("");
        et_phone.setText("");
        et_code.setText("");
        cb_xieyi.setChecked(false);
    }

    private void gotoVerifyCodeAct(int type) {
        Bundle bundle = new Bundle();
        // Registry.ACT_REGISTRY_CODE or Registry.ACT_FORGOT_CODE, chosen by the caller in onClick.
        bundle.putInt("act_type", type);  // register  forgot
        goTo(Registry.class, bundle);
    }
    @Override
    public void onBackPressed() { //捕捉物理返回键
        Log.d(TAG, "在登录页面了,没有页面啦！ 回系统首页啦");
        // Moves the whole task to the background instead of finishing, so the back key never
        // closes this screen or returns to earlier ones.
        moveTaskToBack(true);
    }
}
