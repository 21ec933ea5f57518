/*
 * Stand-in backend: registration (registOne -> SMS, registTwoNew), picture-captcha checks, SMS
 * codes (sendCheckCode), login/logout, password reset (getBackPwd) and pay passwords
 * (tradeCodeSet, isExistsPayPassword, judgePayPassword). All replies encrypted except h5/registCalcPic.
 */
package backend;

import static backend.Server.fail;
import static backend.Server.map;
import static backend.Server.ok;
import static backend.Server.okMsg;

import java.util.Map;

class AuthHandlers {

    static void register(Server s) {
        final State st = s.st;

        // Whether registration shows the picture captcha: code "0" shows it.
        s.on("isShowregistCalcPic.do", true, r -> {
            if (Boolean.TRUE.equals(st.seedValue("registCaptcha"))) {
                return ok(null);
            }
            throw new Server.ApiError("1", "无需图片验证码");
        });
        Server.Handler calc = r -> {
            if (r.s("calcRst").isEmpty()) {
                throw fail("请输入图片验证码");
            }
            return ok(null);
        };
        s.on("registCalcPic.do", true, calc);
        s.on("h5/registCalcPic.do", false, calc);

        // Step one: an SMS code for a phone not yet registered.
        s.on("registOne.do", true, r -> {
            String phone = r.s("userPhone");
            if (!phone.matches("1\\d{10}")) {
                throw fail("请输入正确的手机号");
            }
            if (st.byPhone(phone) != null) {
                throw fail("该手机号已注册");
            }
            sms(st, phone, "注册");
            return okMsg("短信已发送", null);
        });
        // An SMS code for any phone (password reset, bank card phone, sub-merchant phone).
        s.on("sendCheckCode.do", true, r -> {
            String phone = r.s("userAccount");
            if (!phone.matches("1\\d{10}")) {
                throw fail("请输入正确的手机号");
            }
            sms(st, phone, "验证");
            return okMsg("短信已发送", null);
        });

        // Step two: check the code, create the user (with the new-user gifts) and sign in.
        s.on("registTwoNew.do", true, r -> {
            String phone = r.s("phone");
            if (st.byPhone(phone) != null) {
                throw fail("该手机号已注册");
            }
            if (r.s("password").length() < 6) {
                throw fail("密码至少6位");
            }
            State.User invitor = null;
            if (!r.s("invitor").isEmpty()) {
                invitor = st.byPhone(r.s("invitor"));
                if (invitor == null) {
                    throw fail("邀请人不存在");
                }
            }
            st.checkSms(phone, r.s("code"));
            State.User u = st.newUser(phone, r.s("password"));
            u.trueName = r.s("name");
            u.idCard = r.s("idCard");
            GiftHandlers.giveRegisterGifts(st, u);
            if (invitor != null) {
                u.invitorId = invitor.id;
                ShareHandlers.invited(st, invitor, u);
            }
            st.message(u, "注册成功", "欢迎注册，新手礼包已发放到您的账户。");
            st.login(u);
            return okMsg("注册成功", session(u));
        });

        s.on("login.do", true, r -> {
            State.User u = st.byPhone(r.s("userAccount"));
            if (u == null) {
                throw fail("该手机号未注册");
            }
            if (!u.password.equals(r.p.get("userPassword"))) {
                throw fail("密码错误");
            }
            st.login(u);
            return okMsg("登录成功", session(u));
        });
        // The app sends no user here; each later login replaces the token anyway.
        s.on("loginOut.do", true, r -> {
            State.User u = st.userOrNull(r.s("userId"));
            if (u != null) {
                u.token = null;
            }
            return okMsg("退出成功", null);
        });
        s.on("getDeviceToken.do", false, r -> ok(null));

        // Password reset with an SMS code; the old session ends.
        s.on("getBackPwd.do", true, r -> {
            State.User u = st.byPhone(r.s("userPhone"));
            if (u == null) {
                throw fail("该手机号未注册");
            }
            if (r.s("userPassword").length() < 6) {
                throw fail("密码至少6位");
            }
            st.checkSms(u.phone, r.s("phoneCode"));
            u.password = r.p.get("userPassword");
            u.token = null;
            return okMsg("密码修改成功", null);
        });

        s.on("acmain/tradeCodeSet.do", true, r -> {
            State.User u = r.user();
            if (!r.s("password").matches("\\d{6}")) {
                throw fail("支付密码须为6位数字");
            }
            u.payPassword = r.s("password");
            return okMsg("支付密码设置成功", null);
        });
        // "0" set, "-500" not set.
        s.on("isExistsPayPassword.do", true, r -> {
            State.User u = r.user();
            if (u.payPassword.isEmpty()) {
                throw new Server.ApiError("-500", "未设置支付密码");
            }
            return ok(null);
        });
        // "0" right, "-500" wrong (or not set).
        s.on("judgePayPassword.do", true, r -> {
            st.checkPayPassword(r.user(), r.s("payPassword"));
            return ok(null);
        });
    }

    static Map<String, Object> session(State.User u) {
        return map("userId", String.valueOf(u.id), "token", u.token, "JSESSIONID", u.sessionId);
    }

    /** Sends (logs) a code; a code sent in the last minute is sent again rather than replaced. */
    static void sms(State st, String phone, String purpose) {
        Long at = st.smsTimes.get(phone);
        if (at != null && System.currentTimeMillis() - at < 60000 && st.smsCodes.containsKey(phone)) {
            System.out.println("[backend] SMS to " + phone + " (" + purpose + "): code " + st.smsCodes.get(phone));
            return;
        }
        st.sendSms(phone, purpose);
        st.smsTimes.put(phone, System.currentTimeMillis());
    }
}
