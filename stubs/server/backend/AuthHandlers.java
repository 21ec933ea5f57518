/*
 * Stand-in backend: registration (registOne -> SMS, registTwoNew), picture-captcha checks, SMS
 * codes (sendCheckCode), login/logout, device token, password reset (getBackPwd) and pay passwords
 * (tradeCodeSet, isExistsPayPassword, judgePayPassword, changePayPassword). All replies encrypted
 * except h5/registCalcPic and getDeviceToken.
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
        // The picture code (captcha2.svl, a sum to work out) stays until it is answered right.
        newCaptcha(st);
        Server.Handler calc = r -> {
            if (r.s("calcRst").isEmpty()) {
                throw fail("请输入图片验证码");
            }
            if (!r.s("calcRst").equals(st.captchaAnswer)) {
                throw fail("图片验证码错误");
            }
            newCaptcha(st);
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
        // The push registration id of the signed-in device.
        s.on("getDeviceToken.do", false, r -> {
            State.User u = st.userOrNull(r.s("userId"));
            if (u != null) {
                u.deviceToken = r.s("deviceToken");
            }
            return ok(null);
        });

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
        // A new pay password with an SMS code sent to the account's phone.
        s.on("changePayPassword.do", true, r -> {
            State.User u = r.user();
            if (!u.phone.equals(r.s("userPhone"))) {
                throw fail("手机号与账户不一致");
            }
            if (!r.s("payPassword").matches("\\d{6}")) {
                throw fail("支付密码须为6位数字");
            }
            st.checkSms(u.phone, r.s("phoneCode"));
            u.payPassword = r.s("payPassword");
            return okMsg("支付密码修改成功", null);
        });
    }

    static Map<String, Object> session(State.User u) {
        return map("userId", String.valueOf(u.id), "token", u.token, "JSESSIONID", u.sessionId);
    }

    /** Draws a new picture code "a+b=" (a plain PNG served as captcha2.svl) and keeps its answer. */
    static void newCaptcha(State st) {
        int a = 1 + st.random.nextInt(9);
        int b = 1 + st.random.nextInt(9);
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(100, 40, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, 100, 40);
        g.setColor(java.awt.Color.BLACK);
        // Seven-segment digits drawn with rectangles (no font needed): a, "+", b, "=".
        digit(g, a, 10, 8);
        g.fillRect(30, 19, 12, 3);
        g.fillRect(35, 14, 3, 13);
        digit(g, b, 50, 8);
        g.fillRect(70, 15, 12, 3);
        g.fillRect(70, 23, 12, 3);
        g.dispose();
        java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(img, "png", bo);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        st.images.put("captcha2.svl", bo.toByteArray());
        st.captchaAnswer = String.valueOf(a + b);
    }

    private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

    /** One digit 12x24 at (x, y): segments top, top right, bottom right, bottom, bottom left, top left, middle. */
    private static void digit(java.awt.Graphics2D g, int d, int x, int y) {
        int[][] rects = {{0, 0, 12, 3}, {9, 0, 3, 12}, {9, 12, 3, 12}, {0, 21, 12, 3}, {0, 12, 3, 12}, {0, 0, 3, 12},
                {0, 11, 12, 3}};
        for (int i = 0; i < 7; i++) {
            if ((SEGMENTS[d] >> i & 1) != 0) {
                g.fillRect(x + rects[i][0], y + rects[i][1], rects[i][2], rects[i][3]);
            }
        }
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
