/*
 * Stand-in backend: coupons and gifts (new-user gifts, the coupon lists, using a gift on an order
 * and its income), red-packet rain, daily sign-in (getPast/insertPast) and welfare money (daily
 * share reward, its records and withdrawals).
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
import java.util.List;
import java.util.Map;

class GiftHandlers {

    static void register(Server s) {
        final State st = s.st;

        // "1" while a signed-in user still has unused new-user gifts (the home page then offers them).
        s.on("index/getNisNShare.do", true, r -> {
            State.User u = st.userOrNull(r.s("userId"));
            boolean fresh = false;
            if (u != null) {
                for (State.Gift g : u.gifts) {
                    fresh |= g.state == 0 && "register".equals(g.source);
                }
            }
            return ok(map("status", fresh ? "1" : "0"));
        });
        // The new-user gift pack as shown before login.
        s.on("index/newUserGiftNoLogin.do", false, r -> {
            List<Object> list = new ArrayList<Object>();
            int i = 0;
            for (Map<String, Object> g : st.seedList("registerGifts")) {
                list.add(map("sendId", "", "cid", ++i, "type", g.get("type"), "name", g.get("name"),
                        "money", g.get("amount"), "cycle", num(g, "day") == 0 ? "" : str(g, "day"), "state", g.get("type"), "productId", "",
                        "lastTime", g.get("validDays") + "天内有效", "rule", g.get("rule")));
            }
            return okList(list);
        });
        // NewLiActivity reads state as the gift type (1 red packet, 2 rate coupon, 3 trial money), cid as
        // the row's step (1 share, 2 use, 3 used/accruing, 4 expired, 5 accrual over) and type as the gift id.
        s.on("activity/getRegistGift.do", true, r -> {
            State.User u = r.user();
            expire(u);
            boolean fresh = u.orders.isEmpty();
            List<Object> list = new ArrayList<Object>();
            for (State.Gift g : u.gifts) {
                if ("register".equals(g.source)) {
                    list.add(map("sendId", String.valueOf(g.id), "cid", step(u, g, fresh), "type", g.id, "name", g.name,
                            "money", g.amount, "cycle", g.day == 0 ? "" : String.valueOf(g.day), "state", g.type,
                            "lastTime", g.overTime, "fpuid", g.fpuid == 0 ? "" : String.valueOf(g.fpuid),
                            "productId", g.productId, "rule", g.rule,
                            "exeRates", str(st.seedMap("giftRules"), "trialRate"), "source", g.source,
                            "orderId", g.fpuid == 0 ? "" : String.valueOf(g.fpuid), "unit", g.type == 2 ? "%" : "元"));
                }
            }
            return ok(map("level", u.level, "userName", u.trueName.isEmpty() ? u.phone : u.trueName,
                    "img", u.headImg.isEmpty() ? "" : r.host + u.headImg, "isNew", fresh ? 1 : 0, "dataList", list));
        });
        s.on("activity/getGiftShare.do", true, r -> {
            State.User u = r.user();
            gift(u, r.s("giftId")).shared = true;
            st.message(u, "分享礼包", "您分享了新手礼包，好友注册后双方均可获得奖励。");
            return okMsg("分享成功", null);
        });

        // Coupons: states 0 unused, 1/2 used, 3 expired (both name sets, see ApiResponse).
        s.on("acmain/getAllGifts.do", true, r -> {
            State.User u = r.user();
            expire(u);
            int want = r.i("states", 0);
            List<Object> list = new ArrayList<Object>();
            int unused = 0, used = 0;
            for (State.Gift g : u.gifts) {
                unused += g.state == 0 ? 1 : 0;
                used += g.state == 1 ? 1 : 0;
                if (g.state == want || (want == 2 && g.state == 1)) {
                    list.add(map("id", String.valueOf(g.id), "sendId", g.id, "senderId", g.id, "fpuId", g.fpuid, "type", g.type,
                            "actName", g.name, "source", g.source, "rule", String.valueOf((long) g.rule),
                            "amount", g.amount, "actMon", g.amount, "dataNum", String.valueOf(g.day),
                            "day", String.valueOf(g.day), "overdueTime", g.overTime, "time", g.overTime,
                            "exeRate", g.type == 3 ? str(st.seedMap("giftRules"), "trialRate") : ""));
                }
            }
            return ok(map("dataList", list, "list", list, "leftTitle", unused, "rightTitle", used,
                    "total", unused, "pending", used));
        });
        // Where a gift can go: products on sale the user holds none of (state "1", buy), the user's
        // holding orders (state "2" on sale: buy or add to it; "3" sold out: add only). Rates as fractions.
        s.on("product/giftProductList.do", true, r -> {
            State.User u = r.user();
            List<Object> list = new ArrayList<Object>();
            List<Object> held = new ArrayList<Object>();
            for (State.Order o : ProductHandlers.holding(u)) {
                held.add(o.product.get("id"));
                list.add(map("state", onSale(st, o.product) ? "2" : "3", "fpid", o.product.get("id"), "fpuid", o.id, "maxDate", o.product.get("days"),
                        "frozenMoney", round2(o.money - o.rolledOut), "productEndTime", o.endTime,
                        "FProductsState", str(o.product, "state"), "yearRates", o.rate / 100, "productName", o.product.get("name")));
            }
            for (Map<String, Object> p : st.seedList("products")) {
                if (onSale(st, p) && !held.contains(p.get("id"))) {
                    list.add(map("state", "1", "fpid", p.get("id"), "fpuid", 0, "maxDate", p.get("days"),
                            "frozenMoney", 0, "productEndTime", p.get("endTime"), "FProductsState", str(p, "state"),
                            "yearRates", num(p, "yearRate") / 100, "productName", p.get("name")));
                }
            }
            return okList(list);
        });
        s.on("product/useGiftProduct.do", true, r -> {
            State.User u = r.user();
            State.Order o = ProductHandlers.order(u, r.s("fpuid"));
            State.Gift g = ProductHandlers.gift(u, r.s("sendId"), r.i("type", 0), o.money - o.rolledOut);
            if (o.state != 0) {
                throw fail("该产品已到期");
            }
            apply(g, o);
            if (g.type == 1) {
                u.balance = round2(u.balance + g.amount);
            }
            return okMsg("使用成功", null);
        });
        // Income a used gift brought to its order, a row a day, newest first. type is the gift type less
        // one (LQSYActivity): 0 red packet (no income), 1 rate coupon, 2 trial money.
        s.on("activity/giftProfitList.do", true, r -> {
            State.User u = r.user();
            State.Order o = ProductHandlers.order(u, r.s("fpuid"));
            List<Object> rows = new ArrayList<Object>();
            int type = r.i("type", 1);
            double daily = round2(type == 1 ? (o.money - o.rolledOut) * o.raiseRate / 100 / 365 : o.experienceMoney * o.rate / 100 / 365);
            long days = type == 0 ? 0 : Math.min(State.daysSince(o.buyTime), (long) num(o.product, "days"));
            for (long d = days; d >= 1; d--) {
                rows.add(map("money", daily, "date", State.plusDays(o.buyTime, (int) d).substring(0, 10)));
            }
            return okList(page(rows, r.i("pageNo", 1), r.i("size", 20)), "buyMoney", o.money,
                    "freezeMoney", round2(o.money - o.rolledOut), "productName", o.product.get("name"));
        });
        // Red-packet rain: one packet per user per day, credited to the balance.
        s.on("activity/redWars.do", true, r -> {
            State.User u = r.user();
            if (State.today().equals(u.redDay)) {
                throw fail("今天的红包已经领过了");
            }
            List<?> amounts = (List<?>) st.seedMap("giftRules").get("redWars");
            double money = ((Number) amounts.get(st.random.nextInt(amounts.size()))).doubleValue();
            u.redDay = State.today();
            u.balance = round2(u.balance + money);
            return ok(map("money", money));
        });

        // Sign-in: 10 points a day; pastTime in the same yyyy-MM-dd form as nowDate (the screen compares them).
        s.on("acmain/getPast.do", true, r -> {
            State.User u = r.user();
            List<Object> list = new ArrayList<Object>();
            for (String d : u.signDates) {
                list.add(map("pastTime", d));
            }
            return ok(map("userIntegral", String.valueOf(u.points), "count", u.signDates.size(),
                    "nowDate", State.today(), "isSign", u.signDates.contains(State.today()) ? 1 : 0, "dataList", list));
        });
        s.on("acmain/insertPast.do", true, r -> {
            State.User u = r.user();
            if (u.signDates.contains(State.today())) {
                throw fail("今天已经签到过了");
            }
            u.signDates.add(State.today());
            u.points += 10;
            return okMsg("签到成功", map("userIntegral", u.points));
        });

        // Welfare money: the daily page, the share that earns today's reward, records, withdrawals.
        s.on("acmain/dayWelfare.do", true, r -> {
            State.User u = r.user();
            double today = 0, count = 0, invest = 0, register = 0;
            int registerCount = 0;
            List<Object> roll = new ArrayList<Object>();
            for (Map<String, Object> w : u.welfareLog) {
                double m = num(w, "shareMoney");
                count += m;
                if (str(w, "shareTime").startsWith(State.today())) {
                    today += m;
                }
                if ("首投奖励".equals(w.get("type"))) {
                    invest += m;
                } else if ("注册奖励".equals(w.get("type"))) {
                    register += m;
                    registerCount++;
                }
                if (roll.size() < 10) {
                    roll.add(ProductHandlers.mask(str(w, "userPhone")) + " 获得" + w.get("shareName") + m + "元");
                }
            }
            boolean shared = State.today().equals(u.shareDay);
            return ok(map("leftMoney", u.welfare, "drawMoney", u.welfareDrawing, "countMoney", round2(count),
                    "todayShareMoney", shared ? todayShare(st) : 0, "clientInvestMoney", round2(invest),
                    "todaySumMoney", round2(today), "investMoney", round2(invest), "registerMoney", round2(register),
                    "registerCount", registerCount, "todayRedMoney", State.today().equals(u.redDay) ? 1 : 0,
                    "is_Sign", shared ? 1 : 0, "rollRedAndSignShare", roll));
        });
        s.on("acmain/getSignShare.do", true, r -> {
            State.User u = r.user();
            if (State.today().equals(u.shareDay)) {
                throw fail("今天已经分享过了");
            }
            double money = todayShare(st);
            u.shareDay = State.today();
            welfare(u, u, money, "每日分享");
            return okMsg("分享成功", map("shareMoney", money));
        });
        // type: "" all, "2" 首投奖励, "3" 注册奖励, "4" 每日分享, "5" App抢红包 (FuLiMingXiActivity's codes).
        s.on("acmain/getSignShareList.do", true, r -> {
            State.User u = r.user();
            String type = r.s("type").isEmpty() ? "" : new String[]{"", "", "首投奖励", "注册奖励", "每日分享", "App抢红包"}[r.i("type", 1)];
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            int invest = 0, register = 0;
            double sum = 0;
            for (Map<String, Object> w : u.welfareLog) {
                String day = str(w, "shareTime").substring(0, 10);
                if ((type.isEmpty() || type.equals("全部") || type.equals(w.get("type")))
                        && (r.s("startTime").length() != 10 || day.compareTo(r.s("startTime")) >= 0)
                        && (r.s("endTime").length() != 10 || day.compareTo(r.s("endTime")) <= 0)) {
                    list.add(w);
                    sum += num(w, "shareMoney");
                    invest += "首投奖励".equals(w.get("type")) ? 1 : 0;
                    register += "注册奖励".equals(w.get("type")) ? 1 : 0;
                }
            }
            return okList(page(list, r.i("pageNo", 1), r.i("size", 20)), "investCount", invest,
                    "registerCount", register, "sumMoney", String.valueOf(round2(sum)));
        });
        s.on("acmain/welFareDealCheck.do", true, r -> {
            State.User u = r.user();
            double money = WalletHandlers.withdrawable(st, u, r.d("money"), u.welfare);
            u.welfare = round2(u.welfare - money);
            u.welfareDrawing = round2(u.welfareDrawing + money);
            WalletHandlers.deal(st, u, "welfare", money);
            return okMsg("提现申请已提交", null);
        });
        s.on("acmain/welFareDealCheckList.do", true, r -> {
            State.User u = r.user();
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            for (State.Deal d : u.deals) {
                if ("welfare".equals(d.kind)) {
                    list.add(map("createTime", d.createTime, "payMoney", d.money, "payFee", d.fee, "checkState", d.state));
                }
            }
            return okList(page(list, r.i("pageNo", 1), r.i("size", 20)), "drawMoney", u.welfareDrawing,
                    "countNumber", list.size());
        });
    }

    static boolean onSale(State st, Map<String, Object> p) {
        return st.left(p) > 0 && num(p, "state") != 3;
    }

    static State.Gift gift(State.User u, String id) throws Server.ApiError {
        for (State.Gift g : u.gifts) {
            if (String.valueOf(g.id).equals(id)) {
                return g;
            }
        }
        throw fail("礼券不存在");
    }

    /** A register gift's step in NewLiActivity (see getRegistGift). */
    static int step(State.User u, State.Gift g, boolean fresh) {
        if (g.state == 3) {
            return 4;
        }
        if (g.state == 0) {
            return !g.shared && fresh ? 1 : 2;
        }
        for (State.Order o : u.orders) {
            if (o.id == g.fpuid && o.state == 2) {
                return 5;
            }
        }
        return 3;
    }

    /** The new-user gift pack, from seed registerGifts. */
    static void giveRegisterGifts(State st, State.User u) {
        int cid = 0;
        for (Map<String, Object> m : st.seedList("registerGifts")) {
            State.Gift g = new State.Gift();
            g.id = st.nextId++;
            g.cid = ++cid;
            g.type = (int) num(m, "type");
            g.name = str(m, "name");
            g.amount = num(m, "amount");
            g.rule = num(m, "rule");
            g.day = (int) num(m, "day");
            g.lastTime = State.now();
            g.overTime = State.plusDays(g.lastTime, (int) num(m, "validDays"));
            u.gifts.add(g);
        }
    }

    /** Puts a gift on an order: red packet money, extra rate (type 2, a fraction) or trial money. */
    static void apply(State.Gift g, State.Order o) {
        if (g.type == 1) {
            o.redMoney += g.amount;
        } else if (g.type == 2) {
            o.raiseRate += g.amount * 100;
        } else {
            o.experienceMoney += g.amount;
        }
        g.state = 1;
        g.fpuid = o.id;
        g.productId = String.valueOf(o.product.get("id"));
    }

    static void expire(State.User u) {
        String now = State.now();
        for (State.Gift g : u.gifts) {
            if (g.state == 0 && g.overTime.compareTo(now) < 0) {
                g.state = 3;
            }
        }
    }

    /** Adds welfare money to owner, logged with the user it came from. */
    static void welfare(State.User owner, State.User from, double money, String type) {
        owner.welfare = round2(owner.welfare + money);
        owner.welfareLog.add(0, map("shareMoney", money, "shareTime", State.now(), "type", type,
                "shareName", type, "userPhone", from.phone));
    }

    static double todayShare(State st) {
        return num(st.seedMap("giftRules"), "dailyShare");
    }
}
