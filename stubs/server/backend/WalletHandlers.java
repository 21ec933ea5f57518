/*
 * Stand-in backend: bank cards (bind, change, list), recharge orders, withdrawals and their
 * records, and the huoqibao current account (transfers in and out).
 * A recharge order stays unpaid until the payment gateway's notice, Fy/fuyou/orderBack.do
 * (mchntOrderId), arrives; the app's pay SDK stand-in answers unpaid, so only a test sends it.
 */
package backend;

import static backend.Server.fail;
import static backend.Server.map;
import static backend.Server.ok;
import static backend.Server.okList;
import static backend.Server.okMsg;
import static backend.Server.page;
import static backend.State.num;
import static backend.State.round2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class WalletHandlers {

    static void register(Server s) {
        final State st = s.st;

        // The bound card (message "成功"); cardId is the holder's ID number.
        s.on("acmain/getBank.do", true, r -> {
            State.User u = r.user();
            List<Object> list = new ArrayList<Object>();
            if (u.card != null) {
                Map<String, Object> bank = bank(st, u.card.bankName);
                list.add(map("bankId", u.card.bankId, "bankName", u.card.bankName, "bankNumber", u.card.bankNumber,
                        "userName", u.card.userName, "isPass", u.card.isPass, "logo", bank.get("logo"),
                        "img", bank.get("img")));
            }
            return okList(list, "cardId", u.idCard);
        });
        // What the bind/change form is pre-filled with.
        s.on("acmain/oneAddBank.do", true, r -> {
            State.User u = r.user();
            State.Card c = u.card;
            return ok(map("data", map("userName", u.trueName, "cardId", u.idCard,
                    "bankName", c == null ? "" : c.bankName, "bankNumber", c == null ? "" : c.bankNumber,
                    "province", c == null ? "" : c.province, "city", c == null ? "" : c.city,
                    "bankAddress", c == null ? "" : c.bankAddress, "bankAddress2", c == null ? "" : c.bankAddress2,
                    "phone", c == null ? "" : c.phone)));
        });
        s.on("acmain/insertBankCard.do", true, r -> {
            State.User u = r.user();
            if (u.card != null) {
                throw fail("您已绑定银行卡");
            }
            if (!r.s("cardId").matches("\\d{17}[\\dXx]")) {
                throw fail("身份证号码格式不正确");
            }
            if (!u.idCard.isEmpty() && !u.idCard.equalsIgnoreCase(r.s("cardId"))) {
                throw fail("身份证号码与实名信息不一致");
            }
            State.Card c = card(st, r, new State.Card());
            u.trueName = r.s("trueName");
            u.idCard = r.s("cardId");
            c.userName = u.trueName;
            c.cardId = u.idCard;
            u.card = c;
            st.message(u, "绑卡成功", "您已成功绑定" + c.bankName + "银行卡。");
            return okMsg("绑卡成功", null);
        });
        // A change waits for the ID-card photos (img/uploadIdCard.do) before it passes review.
        s.on("acmain/updateBankCard.do", true, r -> {
            State.User u = r.user();
            if (u.card == null) {
                throw fail("您还未绑定银行卡");
            }
            u.card = card(st, r, u.card);
            u.card.isPass = 0;
            return okMsg("请上传证件照片完成换卡", null);
        });

        // Recharge: a new unpaid order; the gateway's notice pays it.
        s.on("acmain/toDeposit.do", true, r -> {
            State.User u = r.user();
            double amt = r.d("amt");
            if (amt <= 0) {
                throw fail("请输入正确的金额");
            }
            if (u.card == null) {
                throw fail("请先绑定银行卡");
            }
            State.Deal d = deal(st, u, "recharge", amt);
            d.orderId = r.s("mchntOrderId");
            d.state = 0;
            return okMsg("订单已创建", map("mchntOrderId", d.orderId));
        });
        s.on("Fy/fuyou/orderBack.do", false, r -> {
            for (State.User u : st.users.values()) {
                for (State.Deal d : u.deals) {
                    if ("recharge".equals(d.kind) && d.orderId.equals(r.s("mchntOrderId")) && d.state == 0) {
                        d.state = 1;
                        u.balance = round2(u.balance + d.money);
                        st.message(u, "充值成功", "您已成功充值" + d.money + "元。");
                        return ok(map("userBalance", u.balance));
                    }
                }
            }
            throw fail("订单不存在");
        });
        s.on("acmain/getDealOrderList.do", true, r -> {
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            double sum = 0;
            for (State.Deal d : r.user().deals) {
                if ("recharge".equals(d.kind)) {
                    list.add(map("createTime", d.createTime, "orderMoney", d.money,
                            "orderState", d.state == 1 ? "2" : "1")); // RechargeAdapter: "2" 充值成功, "1" 充值失败
                    sum += d.state == 1 ? d.money : 0;
                }
            }
            return okList(page(list, r.i("pageNo", 1), r.i("size", 20)), "sumMoney", round2(sum));
        });

        // Withdrawal settings: type 1 balance, 2 welfare money, 3 profit.
        s.on("acmain/insertDealCheckCommon.do", true, r -> {
            r.user();
            return ok(st.seedMap("withdrawConfig"));
        });
        s.on("acmain/insertDealCheck.do", true, r -> {
            State.User u = r.user();
            double money = withdrawable(st, u, r.d("money"), u.balance);
            u.balance = round2(u.balance - money);
            deal(st, u, "withdraw", money);
            return okMsg("提现申请已提交", null);
        });
        s.on("revenue/withdrawDepositDeatil.do", true, r -> {
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            double sum = 0;
            for (State.Deal d : r.user().deals) {
                if ("withdraw".equals(d.kind)) {
                    list.add(map("createTime", d.createTime, "money", d.money, "payFee", d.fee,
                            "checkState", String.valueOf(d.state)));
                    sum += d.money;
                }
            }
            return okList(page(list, r.i("pageNo", 1), r.i("size", 20)), "sumMoney", round2(sum));
        });

        // Huoqibao: sumMoney, yearReven (%), todayRevenue, sumRevenueMoney, state 1 = transfers paused.
        s.on("acmain/huoQiBaoMessage.do", true, r -> {
            State.User u = r.user();
            Map<String, Object> cfg = st.seedMap("huoqibao");
            double rate = num(cfg, "yearRate");
            return ok(map("sumMoney", u.huoqibao, "yearReven", rate,
                    "todayRevenue", round2(u.huoqibao * rate / 100 / 365), "sumRevenueMoney", u.huoqibaoEarned,
                    "state", cfg.get("state"), "tiShiYu", cfg.get("tip")));
        });
        s.on("acmain/appTfbIntoOut.do", true, r -> {
            State.User u = r.user();
            double money = r.d("changeMoney");
            if (money <= 0) {
                throw fail("请输入正确的金额");
            }
            if ("tfbInto".equals(r.s("tfbState"))) {
                if (money > u.balance) {
                    throw fail("账户余额不足");
                }
                u.balance = round2(u.balance - money);
                u.huoqibao = round2(u.huoqibao + money);
                return okMsg("转入成功", null);
            }
            if (money > u.huoqibao) {
                throw new Server.ApiError("-201", "转出金额超过活期宝余额");
            }
            u.huoqibao = round2(u.huoqibao - money);
            u.balance = round2(u.balance + money);
            return okMsg("转出成功", null);
        });
    }

    static Map<String, Object> bank(State st, String name) {
        for (Map<String, Object> b : st.seedList("banks")) {
            if (name != null && name.equals(b.get("bankName"))) {
                return b;
            }
        }
        return map();
    }

    /** Fills a card from the bind/change form after checking the SMS code sent to its phone. */
    static State.Card card(State st, Server.Req r, State.Card c) throws Server.ApiError {
        Map<String, Object> bank = bank(st, r.s("bankName"));
        if (bank.isEmpty()) {
            throw fail("暂不支持该银行");
        }
        if (!r.s("bankCardNumber").matches("\\d{12,19}")) {
            throw fail("银行卡号格式不正确");
        }
        st.checkSms(r.s("userPhone"), r.s("phoneCode"));
        c.bankId = (int) num(bank, "bankId");
        c.bankName = r.s("bankName");
        c.bankNumber = r.s("bankCardNumber");
        c.province = r.s("province");
        c.city = r.s("city");
        c.bankAddress = r.s("bankAddress");
        c.bankAddress2 = r.s("bankAddress2");
        c.phone = r.s("userPhone");
        return c;
    }

    /** A new record; withdrawals start as 1 (待审核) with the fee rate of withdrawConfig "002". */
    static State.Deal deal(State st, State.User u, String kind, double money) {
        State.Deal d = new State.Deal();
        d.kind = kind;
        d.money = money;
        if (!"recharge".equals(kind)) {
            d.state = 1;
            d.fee = round2(money * num(st.seedMap("withdrawConfig"), "002"));
        }
        d.createTime = State.now();
        d.orderId = "";
        u.deals.add(0, d);
        return d;
    }

    /** Checks a withdrawal against the card, the minimum and the money available. */
    static double withdrawable(State st, State.User u, double money, double available) throws Server.ApiError {
        if (u.card == null) {
            throw fail("请先绑定银行卡");
        }
        double min = num(st.seedMap("withdrawConfig"), "003");
        if (money < min) {
            throw fail("提现金额不能少于" + (long) min + "元");
        }
        if (money > available) {
            throw fail("可提现余额不足");
        }
        return money;
    }
}
