/*
 * Stand-in backend: products (from seed.json, with the money bought so far), buying (coupons,
 * redeem codes, new-user limits, balance checks), the user's orders, earnings, early roll-outs and
 * histories.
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

class ProductHandlers {

    static void register(Server s) {
        final State st = s.st;

        // Home page product: the first "featured" one. state 0 = featured layout, 1 = timed sale.
        s.on("index/getIndexPro.do", false, r -> {
            for (Map<String, Object> p : st.seedList("products")) {
                if (Boolean.TRUE.equals(p.get("featured"))) {
                    return ok(map("FPid", p.get("id"), "FProductsName", p.get("name"),
                            "FProductsState", str(p, "state"), "yearRates", p.get("yearRate"),
                            "sumMoney", p.get("total"), "count", st.buyers(p), "FProductsMaxDate", p.get("days"),
                            "investmentPro", st.progress(p), "remainMoney", st.left(p),
                            "starttime", p.get("startTime"), "endtime", p.get("endTime"), "nowTime", State.now(),
                            "state", num(p, "isSkill") == 1 ? 1 : 0));
                }
            }
            throw fail("暂无推荐产品");
        });
        // investmentPro: percent invested for the product tab (a GET), the share left (0..1) for
        // AllProductActivity, which posts "source" and shows 100 x it as what is left.
        s.on("index/dynamicProductInformation.do", false, r -> {
            List<Object> list = new ArrayList<Object>();
            for (Map<String, Object> p : st.seedList("products")) {
                list.add(map("FPid", p.get("id"), "FProductsName", p.get("name"), "MemberRates", p.get("yearRate"),
                        "vipYearRates", p.get("vipYearRate"), "changeState", p.get("changeState"),
                        "FProductsState", p.get("state"), "isSkill", p.get("isSkill"),
                        "investmentMoney", (long) st.left(p), "FProductsMaxDate", p.get("days"),
                        "investmentPro", r.p.containsKey("source") ? Math.round(st.left(p) / num(p, "total") * 10000)
                                / 10000.0 : st.progress(p), "startTime", p.get("startTime"),
                        "endTime", p.get("endTime"), "start", p.get("startMoney")));
            }
            return okList(list);
        });
        s.on("index/financialProductDetail.do", false, r -> {
            Map<String, Object> p = st.product(r.i("FPid", 0));
            return ok(map("FPid", p.get("id"), "time", State.now(), "yitoulv", st.progress(p),
                    "productMaxMoney", p.get("total"), "maxDate", p.get("days"), "maxDraw", p.get("maxDraw"),
                    "startMoney", p.get("startMoney"), "newMaxMoney", p.get("newMaxMoney"),
                    "isSkill", p.get("isSkill"), "changeState", p.get("changeState"), "FProductsState", p.get("state"),
                    "startTime", p.get("startTime"), "endTime", p.get("endTime"), "yearRates", p.get("yearRate"),
                    "leftMoney", st.left(p)));
        });
        // Purchases of one product, newest first, phones masked.
        s.on("index/buyProductRecord.do", false, r -> {
            List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> rec : st.buyRecords) {
                if (str(rec, "fpid").equals(r.s("fpid"))) {
                    all.add(0, map("userName", rec.get("userName"), "buyMoney", rec.get("buyMoney"),
                            "fProductsBuyTime", rec.get("fProductsBuyTime")));
                }
            }
            return okList(page(all, r.i("pageNo", 1), r.i("size", 20)));
        });
        // "1" when the user has bought before (new-user products, state 3, are then refused).
        s.on("revenue/isBuyNewProduct.do", true, r -> ok(map("isBuy", r.user().orders.isEmpty() ? "0" : "1")));
        s.on("product/redeemCode.do", true, r -> {
            State.User u = r.user();
            Map<String, Object> codes = st.seedMap("redeemCodes");
            String code = r.s("redeemCode");
            if (!str(codes, code).equals(r.s("fpid")) || st.usedCodes.contains(code)) {
                throw fail("兑换码无效");
            }
            st.usedCodes.add(code);
            st.redeemed.add(u.id + ":" + r.s("fpid"));
            return okMsg("兑换成功", map("userId", u.id));
        });

        // The user's balance and unused coupons, grouped as the buy screen reads them.
        s.on("acmain/buyProductBefor.do", true, r -> {
            State.User u = r.user();
            GiftHandlers.expire(u);
            st.product(r.i("FPid", 0));
            List<Object> raise = new ArrayList<Object>(), ex = new ArrayList<Object>(),
                    red = new ArrayList<Object>(), sharing = new ArrayList<Object>();
            for (State.Gift g : u.gifts) {
                if (g.state != 0) {
                    continue;
                }
                if (g.type == 1) {
                    red.add(map("redId", g.id, "activityName", g.name, "activityMoney", g.amount,
                            "redRule", g.rule, "overduTime", g.overTime));
                } else if (g.type == 2) {
                    raise.add(map("raiseId", g.id, "raiseName", g.name, "raiseSize", g.amount,
                            "raiseDay", g.day, "raiseOverTime", g.overTime, "startingAmount", (long) g.rule));
                } else {
                    ex.add(map("experienceSendId", g.id, "experienceSendEm_k1", g.name, "experienceSendMoney", g.amount,
                            "exeRate", num(st.seedMap("giftRules"), "trialRate") / 100 / 365, "exeDay", g.day,
                            "experienceSendTime", g.lastTime, "experienceSendOverTime", g.overTime,
                            "startingAmount", (long) g.rule));
                }
            }
            for (State.Sharing sh : st.sharings) {
                if (u.received.contains(sh.id) && !st.usedSharings.contains(u.id + ":" + sh.id)) {
                    sharing.add(map("sharingId", sh.id, "sharingMoney", ShareHandlers.part(st, sh), "sharingScale", sh.scale,
                            "sharingInterestPeriod", sh.period, "receiveCreateTime", sh.createTime,
                            "receiveEndTime", sh.endTime));
                }
            }
            return ok(map("userBalance", u.balance, "raiseDataList", raise, "exDataList", ex,
                    "sharingDataList", sharing, "redDataList", red));
        });

        s.on("acmain/toBuyProduct.do", true, r -> {
            State.User u = r.user();
            GiftHandlers.expire(u);
            Map<String, Object> p = st.product(r.i("fPid", 0));
            double money = r.d("buyMoney");
            if (money < num(p, "startMoney")) {
                throw fail("起投金额为" + (long) num(p, "startMoney") + "元");
            }
            if (money > st.left(p)) {
                throw fail("剩余可投金额不足");
            }
            if (num(p, "state") == 3) {
                if (!u.orders.isEmpty()) {
                    throw fail("该产品只特供给新手用户");
                }
                if (money > num(p, "newMaxMoney")) {
                    throw fail("限购" + (long) num(p, "newMaxMoney") + "元");
                }
            }
            if (num(p, "changeState") == 0 && !st.redeemed.contains(u.id + ":" + str(p, "id"))) {
                throw fail("请先输入兑换码");
            }
            State.Gift red = gift(u, r.s("redId"), 1, money);
            State.Gift raise = gift(u, r.s("raiseId"), 2, money);
            State.Gift trial = gift(u, r.s("experienceSendId"), 3, money);
            double pay = money - (red == null ? 0 : red.amount);
            if (pay > u.balance) {
                throw fail("账户余额不足，请先充值");
            }
            u.balance = round2(u.balance - pay);
            State.Order o = new State.Order();
            o.id = st.nextId++;
            o.product = p;
            o.money = money;
            o.rate = num(p, "yearRate");
            o.buyTime = State.now();
            o.endTime = State.plusDays(o.buyTime, (int) num(p, "days"));
            for (State.Gift g : new State.Gift[]{red, raise, trial}) {
                if (g != null) {
                    GiftHandlers.apply(g, o);
                }
            }
            for (String id : r.s("sharingId").split(",")) {
                State.Sharing sh = ShareHandlers.sharing(st, id);
                if (sh != null && u.received.contains(sh.id) && st.usedSharings.add(u.id + ":" + sh.id)) {
                    o.sharingMoney += ShareHandlers.part(st, sh);
                    o.sharingIds.add(String.valueOf(sh.id));
                }
            }
            u.orders.add(0, o);
            st.redeemed.remove(u.id + ":" + str(p, "id"));
            int pid = ((Number) p.get("id")).intValue();
            Double sold = st.sold.get(pid);
            st.sold.put(pid, (sold == null ? 0 : sold) + money);
            st.buyRecords.add(map("fpid", str(p, "id"), "userName", mask(u.phone), "buyMoney", money,
                    "fProductsBuyTime", o.buyTime));
            st.message(u, "购买成功", "您已成功购买" + p.get("name") + " " + money + "元。");
            boolean share = Boolean.TRUE.equals(p.get("sharing"));
            if (share) {
                ShareHandlers.create(st, u, o);
            }
            ShareHandlers.firstInvest(st, u, money);
            return okMsg("购买成功", map("isShow", share ? 1 : 0, "fpuid", o.id));
        });

        // Holding orders (ListResponse: result.items).
        s.on("acmain/userBuyList.do", true, r -> {
            State.User u = r.user();
            List<Object> items = new ArrayList<Object>();
            for (State.Order o : holding(u)) {
                long left = Math.max(0, (long) num(o.product, "days") - State.daysSince(o.buyTime));
                items.add(map("id", o.id, "productName", o.product.get("name"), "buyMoney", o.money,
                        "freezeMoney", round2(o.money - o.rolledOut), "rateMoney", State.earned(o),
                        "remainIncome", round2(State.expected(o) - State.earned(o)), "yearRates", o.rate + o.raiseRate,
                        "schedule", round2(1 - left / Math.max(1.0, num(o.product, "days"))),
                        "countNum", o.product.get("days"), "remainDays", left, "message", o.endTime.substring(0, 10) + "到期"));
            }
            return ok(map("items", page(items, r.i("pageNo", 1), r.i("size", 10))));
        });
        s.on("acmain/userBuyDetail.do", true, r -> {
            State.Order o = order(r.user(), r.s("fPuid"));
            return ok(map("breakrate", str(o.product, "breakRate"), "map", incomeMap(o)));
        });
        // Ended orders (HistoryResponse: result.dataList).
        s.on("acmain/userHistoryList.do", true, r -> {
            List<Object> list = new ArrayList<Object>();
            for (State.Order o : r.user().orders) {
                if (o.state == 2) {
                    list.add(map("fPuid", o.id, "state", 2, "proName", o.product.get("name"), "buyMoney", o.money,
                            "freezeMoney", 0, "countRateMoney", State.expected(o), "remainIncome", 0,
                            "rate", o.rate + o.raiseRate, "cycle", o.product.get("days"), "date", o.endTime.substring(0, 10)));
                }
            }
            return ok(map("dataList", page(list, r.i("pageNo", 1), r.i("size", 10))));
        });
        s.on("acmain/userHistoryDetail.do", true, r -> {
            State.Order o = order(r.user(), r.s("FPuid"));
            Map<String, Object> m = incomeMap(o);
            m.put("allHistoryMoney", round2(State.expected(o) + o.redMoney));
            return ok(map("map", m));
        });
        // Principal (type 1) or coupon (type 2) income rows of one order.
        s.on("acmain/selectProbn.do", true, r -> {
            State.Order o = order(r.user(), r.s("fPuid"));
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            long days = Math.min(State.daysSince(o.buyTime), (long) num(o.product, "days"));
            double principal = o.money - o.rolledOut;
            for (long d = days; d >= 1; d--) {
                String date = State.plusDays(o.buyTime, (int) d).substring(0, 10);
                if (r.s("type").equals("1")) {
                    rows.add(map("capital", round2(principal * o.rate / 100 / 365), "freezyMoney", principal,
                            "fProductsRateTime", date, "isMember", 0));
                } else if (o.raiseRate > 0 || o.experienceMoney > 0) {
                    rows.add(map("money", round2((principal * o.raiseRate + o.experienceMoney * o.rate) / 100 / 365),
                            "state", o.raiseRate > 0 ? 2 : 3, "date", date));
                }
            }
            return okList(page(rows, r.i("pageNo", 1), r.i("size", 20)));
        });

        // Early roll-out: settings, check, the roll-out itself and its records.
        s.on("acmain/getUserApplyWd.do", true, r -> {
            State.Order o = order(r.user(), r.s("fPuid"));
            double left = o.money - o.rolledOut;
            // maxDraw: the share of the principal one may take out; remainMoney: what is left of it.
            return ok(map("date", o.endTime, "breakrate", str(o.product, "breakRate"),
                    "drawState", o.rollOuts.isEmpty() ? "0" : "1", "maxDraw", num(o.product, "maxDraw"),
                    "FreezMoney", left, "state", 2, "outMoney", o.rolledOut,
                    "remainMoney", round2(o.money * num(o.product, "maxDraw") - o.rolledOut)));
        });
        s.on("acmain/judgeRollOut.do", true, r -> {
            State.Order o = order(r.user(), r.s("fpid"));
            double money = checkRollOut(o, r.d("userGetMoney"));
            double fee = fee(o);
            return ok(map("state", fee > 0 ? 1 : 0, "message", "产品未到期，提前转出将扣除手续费" + fee + "元，是否继续？"));
        });
        s.on("acmain/rollOut.do", true, r -> {
            State.User u = r.user();
            State.Order o = order(u, r.s("fpid"));
            double money = checkRollOut(o, r.d("userGetMoney"));
            double fee = fee(o);
            o.rolledOut += money;
            u.balance = round2(u.balance + money - fee);
            o.rollOuts.add(0, map("fpuid", o.id, "fProductsName", o.product.get("name"), "fProductsBuyMoney", o.money,
                    "extractMoney", money, "breakMoney", fee, "arriveMoney", round2(money - fee), "breakInterest", 0,
                    "extractTimes", State.now(), "extractState", 1));
            if (o.money - o.rolledOut <= 0) {
                o.state = 2;
            }
            return okMsg("转出成功", null);
        });
        s.on("acmain/userHistoryRollOut.do", true, r -> {
            State.Order o = order(r.user(), r.s("FPuid"));
            Map<String, Object> p = o.product;
            return okList(page(o.rollOuts, r.i("pageNo", 1), r.i("size", 20)), "state", o.state == 2 ? 1 : 0,
                    "map2", map("fpid", p.get("id"), "FProductsName", p.get("name"), "FProductsRates", p.get("yearRate"),
                            "MemberRates", p.get("vipYearRate"), "ChangeState", p.get("changeState"),
                            "sechdule", st.progress(p), "FProductsState", p.get("state"),
                            "FProductsMaxDate", p.get("days"), "remainMoney", st.left(p), "isSeckill", p.get("isSkill")));
        });
        s.on("acmain/userApply.do", true, r -> {
            List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
            for (State.Order o : r.user().orders) {
                all.addAll(o.rollOuts);
            }
            return okList(page(all, r.i("pageNo", 1), r.i("size", 20)));
        });

        // Earnings summaries.
        s.on("revenue/sumRevenue.do", true, r -> {
            State.User u = r.user();
            return ok(map("sumMoney", totalEarned(u), "trueName", u.trueName));
        });
        s.on("acmain/dayRevenue.do", true, r -> {
            State.User u = r.user();
            List<Object> days = new ArrayList<Object>();
            for (int d = 6; d >= 0; d--) {
                String day = State.plusDays(State.now(), -d).substring(0, 10);
                double sum = 0;
                for (State.Order o : holding(u)) {
                    if (o.buyTime.substring(0, 10).compareTo(day) < 0) {
                        sum += (o.money - o.rolledOut) * (o.rate + o.raiseRate) / 100 / 365;
                    }
                }
                days.add(map("rates", round2(sum), "time", day.substring(5)));
            }
            return ok(map("dayRevenue", days));
        });
        s.on("revenue/calRevenue.do", true, r -> {
            State.User u = r.user();
            double today = 0, trial = 0;
            for (State.Order o : holding(u)) {
                today += (o.money - o.rolledOut) * (o.rate + o.raiseRate) / 100 / 365;
                trial += round2(o.experienceMoney * o.rate / 100 / 365 * Math.min(State.daysSince(o.buyTime),
                        (long) num(o.product, "days")));
            }
            return ok(map("level", u.level, "todaySumMoney", round2(today), "distributeMoney", u.profit,
                    "sumExperienceMoney", round2(trial), "userBalances", u.balance, "freezeMoney", State.frozen(u),
                    "sumMoney", totalEarned(u)));
        });
    }

    static List<State.Order> holding(State.User u) {
        List<State.Order> l = new ArrayList<State.Order>();
        for (State.Order o : u.orders) {
            if (o.state == 0) {
                l.add(o);
            }
        }
        return l;
    }

    static double totalEarned(State.User u) {
        double s = 0;
        for (State.Order o : u.orders) {
            s += o.state == 2 ? State.expected(o) : State.earned(o);
        }
        return round2(s);
    }

    static State.Order order(State.User u, String id) throws Server.ApiError {
        for (State.Order o : u.orders) {
            if (String.valueOf(o.id).equals(id)) {
                return o;
            }
        }
        throw fail("订单不存在");
    }

    /** An unused gift of this type chosen for a purchase, checked against its minimum amount. */
    static State.Gift gift(State.User u, String id, int type, double money) throws Server.ApiError {
        if (id.isEmpty()) {
            return null;
        }
        for (State.Gift g : u.gifts) {
            if (String.valueOf(g.id).equals(id) && g.type == type && g.state == 0) {
                if (money < g.rule) {
                    throw fail(g.name + "需投资满" + (long) g.rule + "元可用");
                }
                return g;
            }
        }
        throw fail("优惠券不可用");
    }

    static double checkRollOut(State.Order o, double money) throws Server.ApiError {
        if (o.state != 0 || money <= 0) {
            throw fail("请输入正确的转出金额");
        }
        if (money > round2(o.money * num(o.product, "maxDraw") - o.rolledOut)) {
            throw fail("超出可转出金额");
        }
        return money;
    }

    /** The early roll-out fee: the first roll-out of an order pays breakRate on the money still invested. */
    static double fee(State.Order o) {
        return o.rollOuts.isEmpty() ? round2((o.money - o.rolledOut) * num(o.product, "breakRate")) : 0;
    }

    static Map<String, Object> incomeMap(State.Order o) {
        double principal = State.earned(o);
        double coupon = round2(o.raiseRate * (o.money - o.rolledOut) / 100 / 365
                * Math.min(State.daysSince(o.buyTime), (long) num(o.product, "days")));
        double trial = round2(o.experienceMoney * o.rate / 100 / 365
                * Math.min(State.daysSince(o.buyTime), (long) num(o.product, "days")));
        double share = round2(o.sharingMoney * o.rate / 100 / 365
                * Math.min(State.daysSince(o.buyTime), (long) num(o.product, "days")));
        return map("capital", round2(principal - coupon), "coupan", coupon, "experienceMoney", trial,
                "shareMoney", share, "redMoney", o.redMoney,
                "earningsYesterday", round2((o.money - o.rolledOut) * (o.rate + o.raiseRate) / 100 / 365));
    }

    static String mask(String phone) {
        return phone.length() == 11 ? phone.substring(0, 3) + "****" + phone.substring(7) : phone;
    }
}
