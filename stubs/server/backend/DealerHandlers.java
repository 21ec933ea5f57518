/*
 * Stand-in backend: dealers (理财师). Planner tiers and applications, sub-merchants (added with an
 * SMS code, listed, their purchases), profit shares earned from them, profit withdrawals, and
 * insurance (list from seed.json, buying with the balance, records and details).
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
import static backend.State.str;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class DealerHandlers {

    static void register(Server s) {
        final State st = s.st;

        s.on("acmain/selectSeniority.do", true, r -> {
            r.user();
            return ok(map("list", st.seedList("seniority")));
        });
        // Granted at once when the user's invested money reaches the tier's minimum; tier 1 is the highest.
        s.on("agent/applyDealer.do", true, r -> {
            State.User u = r.user();
            int lvl = r.i("distributorApplyLvl", 0);
            List<Map<String, Object>> tiers = st.seedList("seniority");
            if (lvl < 1 || lvl > tiers.size()) {
                throw fail("申请等级有误");
            }
            if (u.level >= 1 && u.level <= 3 && lvl >= u.level) {
                throw fail("您已是该等级或更高等级");
            }
            double min = num(tiers.get(lvl - 1), "minInvest");
            if (State.frozen(u) < min) {
                throw fail("在投金额需达到" + (long) min + "元才能申请");
            }
            u.level = lvl;
            st.message(u, "申请通过", "您已成为" + u.levelName() + "。");
            return okMsg("申请已提交", null);
        });
        // Adds a sub-merchant: a new user (account = phone userName, SMS code sent to it) invited by this one.
        s.on("checkCard/wstester.do", true, r -> {
            State.User u = r.user();
            if (u.level < 1 || u.level > 3) {
                throw fail("成为理财师后才能添加子商户");
            }
            String phone = r.s("userName");
            if (!phone.matches("1\\d{10}")) {
                throw fail("请输入正确的手机号");
            }
            if (st.byPhone(phone) != null) {
                throw fail("该手机号已注册");
            }
            if (r.s("passWord").length() < 6) {
                throw fail("密码至少6位");
            }
            if (!r.s("IDCard").matches("\\d{17}[\\dXx]")) {
                throw fail("身份证号码格式不正确");
            }
            st.checkSms(phone, r.s("userNameCode"));
            State.User sub = st.newUser(phone, r.s("passWord"));
            sub.trueName = r.s("trueName");
            sub.idCard = r.s("IDCard");
            sub.invitorId = u.id;
            GiftHandlers.giveRegisterGifts(st, sub);
            ShareHandlers.invited(st, u, sub);
            return okMsg("子商户添加成功", null);
        });
        s.on("acmain/selectSubMerchant.do", true, r -> {
            State.User u = r.user();
            List<Object> list = new ArrayList<Object>();
            for (State.User x : ShareHandlers.invitees(st, u)) {
                if (x.phone.contains(r.s("userAccount"))) {
                    list.add(map("trueName", x.trueName, "userLevel", x.level, "userAccount", x.phone));
                }
            }
            return okList(page(list, r.i("pageNo", 1), r.i("size", 20)));
        });
        // Sub-merchants' purchases and when they end; sort 1/2 by end date up/down, 3/4 by amount up/down.
        s.on("acmain/lcsAndHisChildren.do", true, r -> {
            State.User u = r.user();
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            double all = 0;
            for (State.User x : ShareHandlers.invitees(st, u)) {
                for (State.Order o : x.orders) {
                    list.add(map("trueName", x.trueName, "userName", ProductHandlers.mask(x.phone),
                            "fProductsName", o.product.get("name"), "buyMoney", String.valueOf(o.money),
                            "arriveTime", o.endTime));
                    all += o.money;
                }
            }
            final String sort = r.s("sort");
            Collections.sort(list, (a, b) -> sort.equals("3") || sort.equals("4")
                    ? Double.compare(num(a, "buyMoney"), num(b, "buyMoney")) * (sort.equals("4") ? -1 : 1)
                    : str(a, "arriveTime").compareTo(str(b, "arriveTime")) * (sort.equals("1") ? 1 : -1));
            return okList(page(list, r.i("pageNo", 1), r.i("size", 20)), "allMoney", round2(all));
        });

        // Profit shares: totals, records, balance and withdrawals.
        s.on("acmain/DistributorProfit.do", true, r -> {
            State.User u = r.user();
            double sum = 0, today = 0;
            for (Map<String, Object> p : u.profitLog) {
                sum += num(p, "profitMoney");
                today += str(p, "addTime").startsWith(State.today()) ? num(p, "profitMoney") : 0;
            }
            return ok(map("sumProfit", round2(sum), "todayProfit", round2(today), "AgentOther", u.profit));
        });
        s.on("acmain/profitList.do", true, r -> {
            State.User u = r.user();
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> p : u.profitLog) {
                if (r.s("addTime").isEmpty() || str(p, "addTime").startsWith(r.s("addTime"))) {
                    list.add(p);
                }
            }
            return okList(page(list, r.i("pageNo", 1), r.i("Size", 20)));
        });
        s.on("acmain/profitWD.do", true, r -> ok(map("revenueBalance", r.user().profit)));
        s.on("acmain/getSettlement.do", true, r -> {
            State.User u = r.user();
            double money = WalletHandlers.withdrawable(st, u, r.d("money"), u.profit);
            u.profit = round2(u.profit - money);
            u.profitDrawing = round2(u.profitDrawing + money);
            WalletHandlers.deal(st, u, "profit", money);
            return okMsg("提现申请已提交", null);
        });
        s.on("acmain/getCashList.do", true, r -> {
            State.User u = r.user();
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            for (State.Deal d : u.deals) {
                if ("profit".equals(d.kind) && (r.s("checkState").isEmpty() || r.s("checkState").equals(String.valueOf(d.state)))) {
                    list.add(map("createTime", d.createTime, "payMoney", d.money, "payFee", d.fee, "checkState", d.state));
                }
            }
            return okList(page(list, r.i("pageNo", 1), r.i("size", 20)));
        });

        // Insurance: state "1" (see details) while the user holds a policy of it, else the seed's state.
        s.on("content/getInsurances.do", true, r -> {
            State.User u = r.user();
            List<Map<String, Object>> list = st.seedList("insurances");
            for (Map<String, Object> m : list) {
                if (policy(u, str(m, "insuranceId")) != null) {
                    m.put("state", "1");
                }
            }
            return okList(list);
        });
        s.on("content/buyInsurance.do", true, r -> {
            State.User u = r.user();
            Map<String, Object> ins = null;
            for (Map<String, Object> m : st.seedList("insurances")) {
                if (str(m, "insuranceId").equals(r.s("insuranceId"))) {
                    ins = m;
                }
            }
            if (ins == null || !"0".equals(str(ins, "state")) || policy(u, str(ins, "insuranceId")) != null) {
                throw fail("该保险暂不可购买");
            }
            double price = num(ins, "price");
            if (price > u.balance) {
                throw fail("账户余额不足，请先充值");
            }
            u.balance = round2(u.balance - price);
            String now = State.now();
            u.insurances.add(0, map("insuranceId", ins.get("insuranceId"), "name", ins.get("name"), "price", price,
                    "content", ins.get("content"), "term", ins.get("term"), "startTime", now,
                    "endTime", State.plusDays(now, 365 * (int) num(ins, "term")), "insurer", ins.get("insurer"),
                    "type", ins.get("type"), "amount", ins.get("amount"),
                    "orderNum", "BX" + (st.nextId++), "trueName", u.trueName, "frequency", ins.get("frequency")));
            return okMsg("购买成功", null);
        });
        s.on("content/ListHistoryrecords.do", true, r -> okList(r.user().insurances));
        // Details of the user's latest policy of the kind this screen shows (type other than "0").
        s.on("content/insuranceDetail.do", true, r -> {
            State.User u = r.user();
            Map<String, Object> i = null;
            for (Map<String, Object> m : u.insurances) {
                if (i == null && !"0".equals(str(m, "type"))) {
                    i = m;
                }
            }
            if (i == null) {
                throw fail("您还没有购买保险");
            }
            return ok(map("data", map("trueName", u.trueName, "money", i.get("amount"), "buyMoney", i.get("price"),
                    "createTime", i.get("startTime"), "endTime", i.get("endTime"), "insurer", i.get("insurer"),
                    "name", i.get("name"), "orderNum", i.get("orderNum"), "frequency", i.get("frequency"))));
        });
        s.on("content/insurancesQuestionAndFlow.do", true, r -> {
            r.user();
            return ok(st.seedMap("insuranceHelp"));
        });
    }

    /** The user's policy of this insurance still in force, or null. */
    static Map<String, Object> policy(State.User u, String insuranceId) {
        for (Map<String, Object> m : u.insurances) {
            if (str(m, "insuranceId").equals(insuranceId) && str(m, "endTime").compareTo(State.now()) > 0) {
                return m;
            }
        }
        return null;
    }

    /** A dealer's profit share of a sub-merchant's purchase (seed seniority[level-1].profitRate). */
    static void profit(State st, State.User dealer, State.User from, double money) {
        if (dealer.level < 1 || dealer.level > 3) {
            return;
        }
        double p = round2(money * num(st.seedList("seniority").get(dealer.level - 1), "profitRate"));
        dealer.profit = round2(dealer.profit + p);
        dealer.profitLog.add(0, map("userName_give", ProductHandlers.mask(from.phone), "addTime", State.now(),
                "profitMoney", p));
    }
}
