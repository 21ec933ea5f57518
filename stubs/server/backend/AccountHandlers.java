/*
 * Stand-in backend: the account page (accountInfo, userInfo), phone number change, avatar and
 * ID-card uploads, messages.
 */
package backend;

import static backend.Server.fail;
import static backend.Server.map;
import static backend.Server.ok;
import static backend.Server.okMsg;
import static backend.Server.page;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class AccountHandlers {

    static void register(Server s) {
        final State st = s.st;

        s.on("acmain/accountInfo.do", true, r -> {
            State.User u = r.user();
            int unread = 0;
            for (Map<String, Object> m : u.messages) {
                if (State.num(m, "state") == 0) {
                    unread++;
                }
            }
            return ok(map("headImg", u.headImg.isEmpty() ? "" : r.host + u.headImg, "trueName", u.trueName,
                    "level", u.level, "frozenBalance", State.frozen(u), "agnetOther", u.profit,
                    "flag_news", unread, "userBalance", u.balance));
        });
        s.on("acmain/userInfo.do", true, r -> {
            State.User u = r.user();
            return ok(map("trueName", u.trueName, "userLevel", u.level, "isVerify", u.verified ? 1 : 0,
                    "phone", u.phone, "headImg", u.headImg));
        });
        // A new phone number for the account, with the SMS code sent to that number.
        s.on("acmain/changePhonenumber.do", true, r -> {
            State.User u = r.user();
            String phone = r.s("userPhone");
            if (!phone.matches("1\\d{10}")) {
                throw fail("请输入正确的手机号");
            }
            if (st.byPhone(phone) != null) {
                throw fail("该手机号已注册");
            }
            st.checkSms(phone, r.s("phoneCode"));
            u.phone = phone;
            return okMsg("手机号修改成功", null);
        });
        // Multipart: userId + Filedata. Plain JSON; headImg is a path on this host.
        s.on("img/uploadHeadImg.do", false, r -> {
            State.User u = r.user();
            if (r.fileData == null) {
                throw fail("请选择图片");
            }
            u.headImg = "/upload/head/" + u.id + "_" + System.currentTimeMillis() + ".jpg";
            st.images.put(u.headImg.substring(1), r.fileData);
            return okMsg("上传成功", map("headImg", u.headImg));
        });
        // Five ID-card photos (option 2 lost card, 1 other change): finishes the card review.
        s.on("img/uploadIdCard.do", false, r -> {
            State.User u = r.user();
            if (r.files.size() < 5) {
                throw fail("请上传全部5张照片");
            }
            u.verified = true;
            if (u.card != null) {
                u.card.isPass = 1;
            }
            st.message(u, "资料审核通过", "您提交的证件资料已审核通过。");
            return okMsg("提交成功", null);
        });
        s.on("content/newMessage.do", true, r -> {
            State.User u = r.user();
            List<Object> list = new ArrayList<Object>();
            for (Map<String, Object> m : page(u.messages, r.i("pageNo", 1), r.i("size", 20))) {
                list.add(new LinkedHashMap<String, Object>(m));
            }
            for (Map<String, Object> m : u.messages) {
                m.put("state", 1);
            }
            return ok(map("msgList", list));
        });
    }
}
