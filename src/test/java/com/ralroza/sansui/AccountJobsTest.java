/*
 * Robolectric tests that drive the account screens end to end: login by password and by SMS code,
 * registration, forgot password, change password, log-out, session expiry and the more page. Each
 * test types into views and taps them through Phone, waits with Phone.await for asynchronous
 * replies, then checks the last toast, the stored preferences and the next intent the shadow
 * application recorded. Server state is confirmed afterwards by posting a login straight to
 * auth/login with Phone.cloud and reading its code.
 */
package com.ralroza.sansui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralroza.sansui.app.App;
import com.ralroza.sansui.ui.activty.EnterPassword;
import com.ralroza.sansui.ui.activty.HomePageAct;
import com.ralroza.sansui.ui.activty.LoginAct;
import com.ralroza.sansui.ui.activty.MainActivity;
import com.ralroza.sansui.ui.activty.ModifyPwdAct;
import com.ralroza.sansui.ui.activty.Registry;
import com.ralroza.sansui.ui.activty.SplashAct;
import com.ralroza.stubs.HostApp;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * The toast shown when a button is tapped before the terms box is ticked.
     */
    private static final String TERMS = "请先阅读并勾选用户协议和隐私政策";

    /** The launcher routes by the stored token; SplashAct by saved phone, password and terms. */
    @Test
    public void startRoutes() {
        assertTrue(Phone.start() instanceof LoginAct);
        App.getSP().put("token", "t0");
        assertTrue(Phone.start() instanceof MainActivity);
        // A token alone does not satisfy SplashAct. Saving phone and password still gives
        // LoginAct, and only isPrivacyClause true switches the route to MainActivity.
        assertEquals(LoginAct.class.getName(), splash());
        App.getSP().put("phone", "13900000000");
        App.getSP().put("password", "abc12345");
        assertEquals(LoginAct.class.getName(), splash());
        App.getSP().put("isPrivacyClause", true);
        assertEquals(MainActivity.class.getName(), splash());
    }

    /** Password login stores phone and token and opens MainActivity. */
    @Test
    public void passwordLogin() {
        String phone = Phone.account();
        Activity login = Phone.start();
        Phone.type(login, R.id.et_pwd_phone, phone);
        Phone.type(login, R.id.et_login_password, "abc12345");
        logsIn(login, phone);
    }

    /** Login rules: terms box first, phone format, empty fields, the server's 500 msg; nothing opens. */
    @Test
    public void loginChecks() {
        String phone = Phone.account();
        Activity login = Phone.start();
        // With the box unticked, the terms toast comes first, even though both fields are empty.
        Phone.tap(login, R.id.bt_login);
        assertEquals(TERMS, Phone.toast());
        Phone.tap(login, R.id.cb_xieyi);
        // Starting the number with "12" breaks the ^1[3-9] rule of ToolAll.phone, so the format
        // toast appears before the empty-password one.
        Phone.type(login, R.id.et_pwd_phone, "12" + phone.substring(2));
        Phone.tap(login, R.id.bt_login);
        assertEquals("请输入正确的手机格式", Phone.toast());
        Phone.type(login, R.id.et_pwd_phone, phone);
        Phone.tap(login, R.id.bt_login);
        assertEquals("账号或密码不能为空", Phone.toast());
        Phone.type(login, R.id.et_login_password, "wrong123");
        Phone.tap(login, R.id.bt_login);
        // This password reaches the server, so the test polls until the server's message shows as
        // a toast.
        Phone.await(() -> "账号或密码错误".equals(Phone.toast()));
        Phone.tap(login, R.id.tv_login_type);
        Phone.type(login, R.id.et_code_phone, phone);
        Phone.tap(login, R.id.bt_login);
        assertEquals("手机号或验证码不能为空", Phone.toast());
        Phone.type(login, R.id.et_code, "000000");
        Phone.tap(login, R.id.bt_login);
        Phone.await(() -> "验证码错误或已过期".equals(Phone.toast()));
        // Used here as a number with no account, so the code request is refused.
        Phone.type(login, R.id.et_code_phone, "13700000000");
        Phone.tap(login, R.id.tv_get_login_code);
        Phone.await(() -> "获取验证码失败,该手机号未注册".equals(Phone.toast()));
        assertEquals("", sp("token"));
        assertNull(app().peekNextStartedActivity());
    }

    /** Code login: switch mode, get code (60 s countdown), log in with phone and code. */
    @Test
    public void codeLogin() {
        String phone = Phone.account();
        Activity login = Phone.start();
        Phone.tap(login, R.id.tv_login_type);
        // After the mode switch the password-phone field is hidden and the switch offers password
        // login back.
        assertFalse(login.findViewById(R.id.et_pwd_phone).isShown());
        assertEquals("密码登录", Phone.text(login, R.id.tv_login_type));
        Phone.type(login, R.id.et_code_phone, phone);
        Phone.tap(login, R.id.tv_get_login_code);
        TextView get = login.findViewById(R.id.tv_get_login_code);
        Phone.await(() -> "验证码已发送".equals(Phone.toast()));
        assertFalse(get.isEnabled());
        assertTrue(get.getText().toString().matches("\\d+s"));
        // Moving the clock 60 000 ms runs out the countdown, which re-enables the button and
        // restores its label.
        Phone.idleFor(60_000);
        assertTrue(get.isEnabled());
        assertEquals("获取验证码", get.getText().toString());
        Phone.type(login, R.id.et_code, Phone.smsCode(phone));
        logsIn(login, phone);
    }

    /** Register: code, terms, next -> two passwords -> LoginAct filled in; the page's links. */
    @Test
    public void register() {
        String phone = Phone.newPhone();
        // HomePageAct is set up and the clock moved 1 s. LoginAct is then built from the intent
        // that was started, so it stays live and can later take newIntent.
        Robolectric.buildActivity(HomePageAct.class).setup();
        Phone.idleFor(1000);
        ActivityController<LoginAct> c = Robolectric.buildActivity(LoginAct.class, app().getNextStartedActivity()).setup();
        LoginAct login = c.get();
        Phone.tap(login, R.id.tv_register);
        Activity reg = Phone.next();
        assertEquals("注册", Phone.text(reg, R.id.tv_title));
        // Two clickable spans, the agreement and privacy links; morePage checks where they lead.
        assertEquals(2, links(reg).length);
        Phone.type(reg, R.id.et_code_phone, phone);
        Phone.tap(reg, R.id.tv_get_register_code);
        Phone.await(() -> "验证码已发送".equals(Phone.toast()));
        Phone.type(reg, R.id.et_code_code, Phone.smsCode(phone));
        Phone.tap(reg, R.id.cb_xieyi);
        Phone.tap(reg, R.id.bt_next);
        // The code check is asynchronous, so the test waits until the next screen's intent is
        // recorded.
        Phone.await(() -> app().peekNextStartedActivity() != null);
        Activity pwd = Phone.next();
        assertEquals("注册", Phone.text(pwd, R.id.tv_title));
        Phone.type(pwd, R.id.et_enter_password, "pass1234");
        Phone.type(pwd, R.id.et_enter_password2, "pass1234");
        Phone.tap(pwd, R.id.bt_complete);
        Phone.await(() -> app().peekNextStartedActivity() != null);
        assertEquals("注册成功", Phone.toast());
        // Handing the started intent to the live LoginAct shows that it fills in the phone and
        // password from the registration.
        c.newIntent(app().getNextStartedActivity());
        Phone.idle();
        assertEquals(phone, Phone.text(login, R.id.et_pwd_phone));
        assertEquals("pass1234", Phone.text(login, R.id.et_login_password));
        // A direct login with the new account returns code "200".
        assertEquals("200", loginCode(phone, "pass1234"));
    }

    /** Forgot password: Registry(2) without terms -> EnterPassword(2) -> the new password works. */
    @Test
    public void forgotPassword() {
        String phone = Phone.account();
        Activity login = Phone.start();
        Phone.tap(login, R.id.tv_forgot_pwd);
        Activity reg = Phone.next();
        assertEquals("忘记密码", Phone.text(reg, R.id.tv_title));
        // In forgot mode the terms row is hidden, so next works without ticking it.
        assertFalse(reg.findViewById(R.id.ll_xieyi).isShown());
        Phone.type(reg, R.id.et_code_phone, phone);
        Phone.tap(reg, R.id.tv_get_register_code);
        Phone.await(() -> "验证码已发送".equals(Phone.toast()));
        Phone.type(reg, R.id.et_code_code, Phone.smsCode(phone));
        Phone.tap(reg, R.id.bt_next);
        Phone.await(() -> app().peekNextStartedActivity() != null);
        Activity pwd = Phone.next();
        assertEquals("忘记密码", Phone.text(pwd, R.id.tv_title));
        Phone.type(pwd, R.id.et_enter_password, "newpw123");
        Phone.type(pwd, R.id.et_enter_password2, "newpw123");
        Phone.tap(pwd, R.id.bt_complete);
        Phone.await(() -> app().peekNextStartedActivity() != null);
        assertEquals("修改密码成功", Phone.toast());
        assertEquals(LoginAct.class.getName(), app().getNextStartedActivity().getComponent().getClassName());
        assertEquals("200", loginCode(phone, "newpw123"));
        // The old password is now refused with "500".
        assertEquals("500", loginCode(phone, "abc12345"));
    }

    /** Register and forgot-password rules: next follows InputValidationUtils, terms, wrong code; two-password checks and button. */
    @Test
    public void registerChecks() {
        String phone = Phone.newPhone();
        // act_type 1 is the registration flow and 2 is forgot password, which is the toast order
        // errorPageReplies relies on.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), Registry.class).putExtra("act_type", 1);
        Activity reg = Robolectric.buildActivity(Registry.class, i).setup().get();
        View next = reg.findViewById(R.id.bt_next);
        Phone.type(reg, R.id.et_code_phone, "12" + phone.substring(2));
        Phone.type(reg, R.id.et_code_code, "000000");
        // Worked through isValidInput: a "12…" phone disables next, a valid phone enables it, and
        // a one-space code trims to empty and disables it again.
        assertFalse(next.isEnabled());
        Phone.type(reg, R.id.et_code_phone, phone);
        assertTrue(next.isEnabled());
        Phone.type(reg, R.id.et_code_code, " ");
        assertFalse(next.isEnabled());
        Phone.type(reg, R.id.et_code_code, "000000");
        Phone.tap(reg, R.id.bt_next);
        assertEquals(TERMS, Phone.toast());
        Phone.tap(reg, R.id.cb_xieyi);
        Phone.tap(reg, R.id.bt_next);
        Phone.await(() -> "验证码错误或已过期".equals(Phone.toast()));

        // The screen is built directly with a code the server rejects, so the last tap ends in the
        // code error.
        i = new Intent(RuntimeEnvironment.getApplication(), EnterPassword.class)
                .putExtra("phone", phone).putExtra("code", "000000").putExtra("act_type", 1);
        Activity pwd = Robolectric.buildActivity(EnterPassword.class, i).setup().get();
        View done = pwd.findViewById(R.id.bt_complete);
        // Each row is password, confirmation and expected toast. The button follows
        // isCodeOrPwdValid on both fields, not their equality: "abc12" (5 chars) leaves it
        // disabled, while "abc123"/"abc124" enables it, and the mismatch toast comes on tap.
        String[][] cases = {{"", "", "密码不能为空"}, {"abc12", "abc12", "密码必须是大于6位小于12的数字或字母"},
                {"abc123", "abc124", "两次密码不一致"}};
        boolean[] enabled = {false, false, true};
        for (int k = 0; k < cases.length; k++) {
            Phone.type(pwd, R.id.et_enter_password, cases[k][0]);
            Phone.type(pwd, R.id.et_enter_password2, cases[k][1]);
            assertEquals(enabled[k], done.isEnabled());
            // Even a disabled button is clicked, since performClick still shows each rule's toast.
            Phone.tap(pwd, R.id.bt_complete);
            assertEquals(cases[k][2], Phone.toast());
        }
        // The "!" is not a letter or digit, so the button is disabled.
        Phone.type(pwd, R.id.et_enter_password2, "abc12!");
        assertFalse(done.isEnabled());
        Phone.type(pwd, R.id.et_enter_password2, "abc123");
        assertTrue(done.isEnabled());
        Phone.tap(pwd, R.id.bt_complete);
        Phone.await(() -> "验证码错误或已过期".equals(Phone.toast()));
        assertNull(app().peekNextStartedActivity());
    }

    /** Error paths: a reply that is not JSON (a proxy's page) shows each request's failure toast. */
    @Test
    public void errorPageReplies() {
        String phone = Phone.account();
        Activity login = Phone.start();
        Phone.tap(login, R.id.cb_xieyi);
        Phone.type(login, R.id.et_pwd_phone, phone);
        Phone.type(login, R.id.et_login_password, "abc12345");
        assertEquals("账号登录失败", failure(login, R.id.bt_login));
        Phone.tap(login, R.id.tv_login_type);
        Phone.type(login, R.id.et_code_phone, phone);
        assertEquals("发送验证码失败", failure(login, R.id.tv_get_login_code));

        Intent i = new Intent(RuntimeEnvironment.getApplication(), Registry.class).putExtra("act_type", 2);
        Activity reg = Robolectric.buildActivity(Registry.class, i).setup().get();
        Phone.type(reg, R.id.et_code_phone, phone);
        assertEquals("发送验证码失败", failure(reg, R.id.tv_get_register_code));
        Phone.type(reg, R.id.et_code_code, "000000");
        assertEquals("验证码错误", failure(reg, R.id.bt_next));

        // Indexed by type - 1: type 1 registers, type 2 resets the password.
        String[] toasts = {"注册失败", "修改密码失败"};
        for (int type = 1; type <= 2; type++) {
            i = new Intent(RuntimeEnvironment.getApplication(), EnterPassword.class)
                    .putExtra("phone", phone).putExtra("code", "000000").putExtra("act_type", type);
            Activity pwd = Robolectric.buildActivity(EnterPassword.class, i).setup().get();
            Phone.type(pwd, R.id.et_enter_password, "abc12345");
            Phone.type(pwd, R.id.et_enter_password2, "abc12345");
            assertEquals(toasts[type - 1], failure(pwd, R.id.bt_complete));
        }
        // No failure left a token or started a screen.
        assertEquals("", sp("token"));
        assertNull(app().peekNextStartedActivity());
    }

    /** Taps the button; its request is answered with a proxy's error page; the toast that follows. */
    private static String failure(Activity activity, int button) {
        // Cleared so the toast read afterwards can only come from this click.
        ShadowToast.reset();
        activity.findViewById(button).performClick();
        // Set between the click and Phone.idle(), so the error page is the reply to the request
        // that click started.
        Phone.nextReplyReads("<html><body>502 Bad Gateway</body></html>");
        Phone.idle();
        return Phone.toast();
    }

    /** More -> change password: PUT with the token, success toast, the screen closes after 1 s. */
    @Test
    public void changePassword() {
        MainActivity main = Phone.signedInStart();
        Phone.tap(main, R.id.ll_more);
        Phone.tap(main, R.id.rl_modify_pwd);
        Activity mod = Phone.next();
        Phone.type(mod, R.id.et_org_password, "abc12345");
        Phone.type(mod, R.id.et_new_password, "xyz12345");
        Phone.type(mod, R.id.et_confirm_password, "xyz12345");
        Phone.tap(mod, R.id.bt_exit_ok);
        Phone.await(() -> "修改密码成功".equals(Phone.toast()));
        // The screen is still open right after the success toast and closes only once the clock
        // has moved 1000 ms.
        assertFalse(mod.isFinishing());
        Phone.idleFor(1000);
        assertTrue(mod.isFinishing());
        assertEquals("200", loginCode(sp("phone"), "xyz12345"));
    }

    /** Change-password rules: empty, short, same, mismatch; the server's wrong-old-password msg; 401 with a dead token. */
    @Test
    public void changePasswordChecks() {
        String phone = Phone.account();
        // A live token comes from a direct login, whose data field holds it, so the server checks
        // run against a real session.
        App.getSP().put("token", Phone.cloud("POST", "auth/login", login(phone, "abc12345")).optString("data"));
        // Each row is old, new, confirm and toast. The first four fail on-screen rules; the last
        // two reach the server.
        String[][] cases = {{"", "xyz12345", "xyz12345", "请填写完整信息"}, {"abc12345", "xyz12", "xyz12", "新密码长度不能小于6位"},
                {"abc12345", "abc12345", "abc12345", "新密码不能与原密码相同"}, {"abc12345", "xyz12345", "xyz12346", "两次新密码不一致"},
                {"wrong123", "xyz12345", "xyz12345", "修改密码失败,原密码错误"}, {"abc12345", "xyz12345", "xyz12345", "修改密码失败,登录已过期，请重新登录"}};
        Activity mod = null;
        for (String[] c : cases) {
            // Only the expiry row swaps in a dead token, since its inputs would otherwise succeed.
            if (c[3].contains("过期")) {
                App.getSP().put("token", "dead0token");
            }
            // A fresh screen for each row keeps one row's text and state out of the next.
            mod = Robolectric.buildActivity(ModifyPwdAct.class).setup().get();
            Phone.type(mod, R.id.et_org_password, c[0]);
            Phone.type(mod, R.id.et_new_password, c[1]);
            Phone.type(mod, R.id.et_confirm_password, c[2]);
            Phone.tap(mod, R.id.bt_exit_ok);
            Phone.await(() -> c[3].equals(Phone.toast()));
        }
        // No row succeeded, so after 1 s the last screen is still open and the original password
        // still logs in.
        Phone.idleFor(1000);
        assertFalse(mod.isFinishing());
        assertEquals("200", loginCode(phone, "abc12345"));
    }

    /** More -> exit clears the token, opens LoginAct and finishes MainActivity. */
    @Test
    public void logOut() {
        MainActivity main = Phone.signedInStart();
        Phone.tap(main, R.id.ll_more);
        Phone.tap(main, R.id.rl_exit);
        // Log-out clears the token at once, before LoginAct is checked.
        assertEquals("", sp("token"));
        assertTrue(main.isFinishing());
        assertTrue(Phone.next() instanceof LoginAct);
    }

    /** The device bind answered 401 clears the token and shows "登录过期"; OK opens LoginAct, MainActivity ends. */
    @Test
    public void expiredSession() {
        App.getSP().put("phone", Phone.account());
        App.getSP().put("token", "dead0token");
        MainActivity main = (MainActivity) Phone.start();
        // Scanning starts, the display advertises, and its list row is tapped to open the dialog
        // that leads on to the bind.
        Phone.tap(main, R.id.bt_scan);
        Phone.idleFor(100);
        HostApp.display.advertise();
        Phone.idle();
        main.findViewById(R.id.list_item).performClick();
        Phone.idle();
        Phone.dialog().findViewById(R.id.negative_button).performClick();
        Phone.await(() -> Phone.dialog().isShowing() && "登录过期".equals(title(Phone.dialog())));
        Dialog d = Phone.dialog();
        assertEquals("请重新登录", ((TextView) d.findViewById(R.id.tv_msg)).getText().toString());
        assertEquals("", sp("token"));
        // The token is already cleared while MainActivity is still running; only the dialog's OK
        // finishes it.
        assertFalse(main.isFinishing());
        d.findViewById(R.id.positive_button).performClick();
        Phone.idle();
        assertTrue(main.isFinishing());
        assertTrue(Phone.next() instanceof LoginAct);
    }

    /** More: version, about us, user security, agreement and privacy in Web; login links open ACTION_VIEW. */
    @Test
    public void morePage() {
        Activity login = Phone.start();
        // The same two resource URLs serve the login links (ACTION_VIEW) and the WebView pages.
        String[] urls = {login.getString(R.string.https_user_registration), login.getString(R.string.https_privacy_agreement)};
        ClickableSpan[] spans = links(login);
        for (int k = 0; k < 2; k++) {
            spans[k].onClick(login.findViewById(R.id.tv_xieyi));
            Intent view = app().getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(urls[k], view.getDataString());
        }
        MainActivity main = Phone.signedInStart();
        Phone.tap(main, R.id.ll_more);
        assertEquals("版本号：1.0.28", Phone.text(main, R.id.tv_version));
        assertEquals("1.0.28", Phone.text(main, R.id.tv_version_number));
        Phone.tap(main, R.id.rl_about_us);
        assertEquals("关于我们", Phone.text(main, R.id.title_name));
        assertEquals("1.0.28", Phone.text(main, R.id.tv_version));
        main.onBackPressed();
        // Each tap on the more page is preceded by a pause, because taps that come too soon are
        // dropped.
        pause();
        Phone.tap(main, R.id.rl_user_secure);
        assertEquals(sp("phone"), Phone.text(main, R.id.tv_phone));
        main.onBackPressed();
        int[] rows = {R.id.rl_user_agreement, R.id.rl_privacy_policy};
        String[] titles = {"用户协议", "隐私政策"};
        for (int k = 0; k < 2; k++) {
            pause();
            Phone.tap(main, rows[k]);
            Activity web = Phone.next();
            assertEquals(titles[k], Phone.text(web, R.id.tv_title));
            assertEquals(urls[k], shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
            List<Boolean> located = new ArrayList<>();
            shadowOf((WebView) web.findViewById(R.id.webView)).getWebChromeClient()
                    .onGeolocationPermissionsShowPrompt(urls[k], (origin, allow, retain) -> located.add(allow));
            // The geolocation prompt is answered exactly once, with allow false.
            assertEquals(List.of(false), located);
        }
    }

    /** The more page drops taps within 500 ms of wall-clock time. */
    static void pause() {
        // 510 ms gives a 10 ms margin over the page's 500 ms window.
        long end = System.currentTimeMillis() + 510;
        Phone.await(() -> System.currentTimeMillis() >= end);
    }

    private static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /** Ticks the terms box and logs in: phone and token are stored and MainActivity opens. */
    private static void logsIn(Activity login, String phone) {
        Phone.tap(login, R.id.cb_xieyi);
        Phone.tap(login, R.id.bt_login);
        // Login is asynchronous; a non-empty token marks its end.
        Phone.await(() -> !sp("token").isEmpty());
        assertEquals(phone, sp("phone"));
        assertTrue(Phone.next() instanceof MainActivity);
    }

    private static String sp(String key) {
        // The "" default makes absent keys read as empty; toString also covers values stored as
        // non-strings, such as the boolean isPrivacyClause.
        return App.getSP().getSharedPreference(key, "").toString();
    }

    private static String splash() {
        Robolectric.buildActivity(SplashAct.class).setup();
        // getNextStartedActivity consumes the intent, so each call reads the route of its own
        // SplashAct.
        return app().getNextStartedActivity().getComponent().getClassName();
    }

    private static String title(Dialog d) {
        View v = d.findViewById(R.id.tv_title);
        // Null when the dialog has no TextView under that id.
        return v instanceof TextView ? ((TextView) v).getText().toString() : null;
    }

    private static ClickableSpan[] links(Activity a) {
        TextView tv = a.findViewById(R.id.tv_xieyi);
        // Spans come back in text order, agreement then privacy, which morePage pairs with its
        // urls array.
        return ((Spanned) tv.getText()).getSpans(0, tv.length(), ClickableSpan.class);
    }

    private static String login(String phone, String pwd) {
        // The login body is built by string concatenation with clientId "x", so phone and password
        // must not contain quotes.
        return "{\"clientId\":\"x\",\"loginMode\":\"password\",\"password\":\"" + pwd + "\",\"phoneNumber\":\"" + phone + "\"}";
    }

    private static String loginCode(String phone, String pwd) {
        // The reply's code field as text: "200" on success and "500" for a wrong password in these
        // tests.
        return Phone.cloud("POST", "auth/login", login(phone, pwd)).optString("code");
    }
}
