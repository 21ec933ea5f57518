/*
 * Drives the account screens end to end under Robolectric: each test boots a Phone, prepares the
 * server's records through Backend, then taps and types by view id or label and checks the screen
 * on top, toasts, dialog text and server state. The loginInfo preferences are read straight from
 * the application to confirm what CreateGestureActivity, the logout paths and the password screens
 * write or clear. Server replies are awaited with waitFor rather than checked at once.
 */
package com.elriza.yhb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;

import backend.Backend;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Phone;

/** Register, log in, the gesture lock and the login and pay passwords. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * The same preferences file CreateGestureActivity writes the session and gesture into, read
     * through the Robolectric application.
     */
    static SharedPreferences loginInfo() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
    }


    /** Taps `button` and waits for the toast `toast`. */
    static void tapFor(Phone p, String button, String toast) throws Exception {
        p.tap(button);
        // On a timeout the message shows both the expected toast and the last one seen, so a wrong
        // server message is visible in the failure.
        assertTrue(toast + " / " + p.toast(), p.waitFor(() -> toast.equals(p.toast())));
    }

    /** A logged-in user whose gesture is "0125", on the profile screen as the personal tab opens it. */
    static Phone onProfile() throws Exception {
        Phone p = new Phone().boot();
        Users.loggedIn();
        // Storing the gesture directly skips CreateGestureActivity, giving GestureLogin2Activity a
        // known old gesture to check; commit makes it visible before the screen opens.
        loginInfo().edit().putString("lock", "0125").putBoolean("isLock", true).commit();
        p.launch(PersonInfoActivity.class, null);
        return p;
    }

    @Test
    public void registerWithSmsCode_wrongCodeRefused_thenGestureStoresTheLogin() throws Exception {
        final Phone p = new Phone().boot();
        p.launch(LoginActivity.class, null);
        p.tap("tvRegist");
        p.type("editPhone", "13911112222");
        p.type("newPsw", "pass1234");
        p.tap("next");
        assertTrue(p.waitFor(() -> p.name().equals("RegistTwoActivity")));
        String code = Backend.sms("13911112222");
        p.type("name", "张三");
        p.type("idNum", "110101199001011234");
        // Picks a code sure to differ from the real one: 111111 if the sent code happens to be
        // 000000, else 000000.
        p.type("etYanZheng", code.equals("000000") ? "111111" : "000000");
        tapFor(p, "next", "验证码错误");
        p.type("etYanZheng", code);
        p.tap("next");
        assertTrue(p.waitFor(() -> p.name().equals("CreateGestureActivity")));
        // Two matching drawings finish CreateGestureActivity; cells 0, 1, 2, 5 are stored as the
        // digits 0125, which the lock check below reads back.
        p.draw(0, 1, 2, 5);
        p.draw(0, 1, 2, 5);
        assertEquals("MainActivity", p.name());

        // In Regist mode the session handed to CreateGestureActivity must be the one the server
        // created, so the stored userId and token are compared with the server's record.
        JsonObject user = Backend.state("13911112222");
        assertEquals("张三", user.get("trueName").getAsString());
        assertEquals("pass1234", user.get("password").getAsString());
        SharedPreferences info = loginInfo();
        assertEquals(user.get("id").getAsString(), info.getString("userId", ""));
        assertEquals(user.get("token").getAsString(), info.getString("token", ""));
        assertEquals("13911112222", info.getString("phone", ""));
        assertEquals("0125", info.getString("lock", ""));
        assertTrue(info.getBoolean("isLogin", false) && info.getBoolean("isLock", false));
    }

    @Test
    public void login_wrongPasswordShowsServerMessage_thenGestureAndThePersonalTabOpens() throws Exception {
        final Phone p = new Phone().boot();
        Backend.user(Users.PHONE, Users.PASSWORD);
        p.launch(MainActivity.class, null);
        p.tap("txt_person");
        // The personal tab sends a logged-out user to LoginActivity; going back leaves the tab's
        // logged-out page, whose login button must open it too.
        assertEquals("LoginActivity", p.name());
        p.back();
        p.tap("login"); // the personal tab's logged-out page
        assertEquals("LoginActivity", p.name());
        p.type("editPhone", Users.PHONE);
        p.type("editPassword", "wrong123");
        tapFor(p, "login", "密码错误");
        p.type("editPassword", Users.PASSWORD);
        p.tap("login");
        assertTrue(p.waitFor(() -> p.name().equals("CreateGestureActivity")));
        p.draw(0, 3, 6, 7, 8);
        p.draw(0, 3, 6, 7, 8);
        assertEquals("MainActivity", p.name());
        JsonObject user = Backend.state(Users.PHONE);
        assertEquals(user.get("token").getAsString(), loginInfo().getString("token", ""));
        assertEquals(user.get("id").getAsString(), loginInfo().getString("userId", ""));

        // The stored session signs the personal tab's calls.
        p.tap("txt_person");
        assertEquals("MainActivity", p.name());
        // The tab's data arrives from the server, so this waits; 普通商户 is the level-0 label,
        // showing the stored session's signed calls were answered.
        assertTrue(p.waitFor(() -> "普通商户".equals(p.text("tvLevel")) && p.find("lineView") != null));
    }

    @Test
    public void gestureUnlocksIntoMain_wrongGestureRefused_forgetGestureLogsOut() throws Exception {
        final Phone p = new Phone().boot();
        Users.loggedIn();
        // The stored gesture has five cells, so the four-cell drawing below is a prefix of it and
        // must still be refused.
        loginInfo().edit().putString("lock", "01258").putBoolean("isLock", true).commit();
        p.launch(WaitActivity.class, null);
        p.tap("jump");
        assertEquals("GestureLoginActivity", p.name());
        p.draw(0, 1, 2, 5);
        assertEquals("手势密码错误，请重试", p.text("messageTv"));
        assertEquals("GestureLoginActivity", p.name());
        p.draw(0, 1, 2, 5, 8);
        assertEquals("MainActivity", p.name());

        // Opened again by hand to reach the forget-gesture path while still logged in.
        p.launch(GestureLoginActivity.class, null);
        p.tap("forgetGestureBtn");
        assertTrue(p.dialog().contains("忘记手势密码需要退出当前账号哦~"));
        p.tap("退出账户");
        assertEquals("MainActivity", p.name());
        // Leaving the account removes every key in loginInfo, not just the login flags.
        assertTrue(loginInfo().getAll().isEmpty());
        p.tap("txt_person");
        assertEquals("LoginActivity", p.name());
    }

    @Test
    public void changeGesture_checksTheOldOneThenSetsTheNewOne() throws Exception {
        final Phone p = onProfile();
        p.tap("shoushi");
        assertEquals("GestureLogin2Activity", p.name());
        assertEquals("请绘制原手势密码", p.text("messageTv"));
        p.draw(2, 4, 6, 7);
        assertEquals("手势密码错误，请重试", p.text("messageTv"));
        p.draw(0, 1, 2, 5);
        assertEquals("CreateGestureActivity", p.name());
        // GestureLogin2Activity passes type update, so only the gesture is replaced and the rest
        // of the session stays.
        p.draw(2, 4, 6, 7);
        p.draw(2, 4, 6, 7);
        assertEquals("手势密码修改成功", p.toast());
        // Update mode shows a toast and finishes instead of opening MainActivity, which lands back
        // on the profile screen.
        assertEquals("PersonInfoActivity", p.name());
        assertEquals("2467", loginInfo().getString("lock", ""));
        assertTrue(loginInfo().getBoolean("isLogin", false));
    }

    @Test
    public void findPassword_withSmsCode_thenOnlyTheNewPasswordLogsIn() throws Exception {
        final Phone p = new Phone().boot();
        Backend.user(Users.PHONE, Users.PASSWORD);
        p.launch(LoginActivity.class, null);
        p.tap("findPsw");
        assertEquals("FindPswActivity", p.name());
        p.type("editPhone", Users.PHONE);
        tapFor(p, "reSend", "短信已发送");
        p.type("etYanZheng", Backend.sms(Users.PHONE));
        p.type("newPsw", "newpass1");
        tapFor(p, "next", "密码找回成功，赶快去登录吧~");
        assertEquals("LoginActivity", p.name());

        // After the reset the old password is refused with the server's own message, and only
        // newpass1 reaches the gesture step.
        p.type("editPhone", Users.PHONE);
        p.type("editPassword", Users.PASSWORD);
        tapFor(p, "login", "密码错误");
        p.type("editPassword", "newpass1");
        p.tap("login");
        assertTrue(p.waitFor(() -> p.name().equals("CreateGestureActivity")));
    }

    @Test
    public void changeLoginPassword_lettersAndDigitsRequired_thenLoggedOutToLogin() throws Exception {
        final Phone p = onProfile();
        p.tap("loginPsw");
        assertEquals("ChangeLoginPswActivity", p.name());
        tapFor(p, "reSend", "短信已成功发送");
        p.type("yanzheng", Backend.sms(Users.PHONE));
        // Eight digits pass the length rule but fail the letters-and-digits rule.
        p.type("newPsw", "12345678");
        tapFor(p, "next", "密码必须为字母和数字组合");
        p.type("newPsw", "abc12345");
        tapFor(p, "next", "密码修改成功，请重新登录~");
        assertEquals("LoginActivity", p.name());
        // A login password change ends the session: loginInfo is emptied entirely.
        assertTrue(loginInfo().getAll().isEmpty());
        assertEquals("abc12345", Backend.state(Users.PHONE).get("password").getAsString());
        p.back();
        assertEquals("(no screen)", p.name()); // the profile screen was closed too
    }

    @Test
    public void setPayPassword_bothEntriesMustMatch_thenChangeItWithSmsCode() throws Exception {
        final Phone p = onProfile();
        p.tap("zhifumima");
        // The dialog is awaited because it may appear only after a server reply.
        assertTrue(p.waitFor(() -> p.dialog().contains("您还没有设置支付密码")));
        p.tap("立即设置");
        assertEquals("SheZhiZhiFuMiMaActivity", p.name());
        p.type("newPsw", "123456");
        // Differs from the first entry only in its last two digits, enough for the mismatch check.
        p.type("rePsw", "123465");
        tapFor(p, "confirm", "两次密码输入不一致");
        p.type("rePsw", "123456");
        tapFor(p, "confirm", "支付密码设置成功");
        assertEquals("PersonInfoActivity", p.name());
        assertEquals("123456", Backend.state(Users.PHONE).get("payPassword").getAsString());

        // Once set, the row changes it: an SMS code to the account's phone and the new password twice.
        p.tap("zhifumima");
        assertTrue(p.waitFor(() -> p.name().equals("ChangeZhiFuActivity")));
        tapFor(p, "reSend", "短信已成功发送");
        p.type("yanzheng", Backend.sms(Users.PHONE));
        p.type("newPsw", "654321");
        p.type("rePsw", "654321");
        tapFor(p, "confirm", "支付密码修改成功");
        assertEquals("PersonInfoActivity", p.name());
        assertEquals("654321", Backend.state(Users.PHONE).get("payPassword").getAsString());
    }

    @Test
    public void registrationRules_localChecks_serverRefusals_andThePictureCodeWhenAsked() throws Exception {
        final Phone p = new Phone().boot();
        // Registering Users.PHONE first means the server refuses that number once every local
        // check passes.
        Backend.user(Users.PHONE, Users.PASSWORD);
        p.launch(RegistActivity.class, null);
        // Without registCaptcha in the seed no picture-code field is shown.
        assertNull(p.find("picCode"));
        // The local checks run in this order, each stopping the tap with its own toast: empty
        // phone, short phone, short password, digits only, letters only, then the unticked
        // agreement.
        tapFor(p, "next", "请输入手机号");
        p.type("editPhone", "1391111");
        tapFor(p, "next", "手机号至少为11位数字");
        p.type("editPhone", Users.PHONE);
        p.type("newPsw", "abc");
        tapFor(p, "next", "密码至少为6位字母和数字组合");
        p.type("newPsw", "123456");
        tapFor(p, "next", "密码必须为字母和数字组合");
        p.type("newPsw", "abcdef");
        tapFor(p, "next", "密码必须为字母和数字组合");
        p.type("newPsw", "abc123");
        ((CheckBox) p.find("agree")).setChecked(false);
        tapFor(p, "next", "请勾选同意《用户协议》");
        ((CheckBox) p.find("agree")).setChecked(true);
        // Every local check now passes, so the tap reaches the server, which already knows this
        // phone.
        tapFor(p, "next", "该手机号已注册");

        // When the server asks for the picture code, the sum it shows must be answered first.
        Backend.seed("registCaptcha", "true");
        // Relaunching lets the new screen pick up the changed seed.
        p.back();
        p.launch(RegistActivity.class, null);
        assertTrue(p.waitFor(() -> p.find("picCode") != null));
        p.type("editPhone", "13911112222");
        p.type("newPsw", "abc123");
        tapFor(p, "next", "请输入图形验证结果");
        String answer = Backend.captcha();
        // As with the SMS code, a wrong answer is chosen so it can never equal the real one.
        p.type("etImageCode", answer.equals("2") ? "3" : "2");
        tapFor(p, "next", "图片验证码错误");
        p.type("etImageCode", answer);
        p.tap("next");
        assertTrue(p.waitFor(() -> p.name().equals("RegistTwoActivity")));
        p.type("name", "张三");
        p.type("idNum", "11010119900101");
        // A 14-digit ID number is refused with the 18-digit rule.
        tapFor(p, "next", "身份证号码至少为18位");
    }

    @Test
    public void gestureRules_fourDotsAtLeast_secondDrawingMustMatch_resetStartsOver() throws Exception {
        final Phone p = new Phone().boot();
        // The session comes straight from Backend so the screen can be opened with the extras
        // LoginActivity passes.
        String[] session = Backend.user(Users.PHONE, Users.PASSWORD);
        android.content.Intent intent = new android.content.Intent();
        intent.putExtra("phone", Users.PHONE);
        intent.putExtra("userId", session[0]);
        intent.putExtra("token", session[1]);
        intent.putExtra("type", "Login");
        p.launch(CreateGestureActivity.class, intent);
        // Three cells are below MIN_CELLS, so nothing is kept and the first drawing is still
        // awaited.
        p.draw(0, 1, 2);
        assertEquals("至少连接4个点，请重新绘制", p.text("messageTv"));
        p.draw(0, 1, 2, 5);
        assertEquals("请再次绘制手势密码", p.text("messageTv"));
        // 0124 against the kept 0125 mismatches; firstPattern stays 0125 until reset.
        p.draw(0, 1, 2, 4);
        assertEquals("与上次绘制不一致，请重新绘制", p.text("messageTv"));
        p.tap("resetBtn");
        assertEquals("请绘制手势密码", p.text("messageTv"));
        assertEquals(View.GONE, p.top().findViewById(R.id.resetBtn).getVisibility());
        // Saving 0124 proves reset dropped the kept 0125: had it stayed, this drawing would have
        // been refused as a mismatch.
        p.draw(0, 1, 2, 4);
        p.draw(0, 1, 2, 4);
        assertEquals("MainActivity", p.name());
        assertEquals("0124", loginInfo().getString("lock", ""));
    }
}
