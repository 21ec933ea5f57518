/*
 * Stand-in backend: invitations and sharing. Share texts and links (urlMessage,
 * getAppShareContent), invite rewards (welfare money when an invited friend registers or first
 * invests), sharing money (分享金) that a purchase creates and up to five invited friends receive in
 * equal parts and use on their own purchases, and the lists around them.
 */
package backend;

import static backend.Server.map;
import static backend.Server.ok;
import static backend.Server.okList;
import static backend.Server.page;
import static backend.State.num;
import static backend.State.round2;
import static backend.State.str;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class ShareHandlers {

    static void register(Server s) {
        final State st = s.st;

        // Share text and link; type 1 sharing money, 2/5 earnings, 3 invite, 6 invite page.
        s.on("acmain/urlMessage.do", true, r -> {
            State.User u = r.user();
            Map<String, Object> c = shareContent(st, u, r.host);
            if ("1".equals(r.s("type"))) { // a sharing-money link: friends who register become u's invitees
                c.put("url", c.get("url") + "?parent=" + u.phone);
            }
            if (!r.s("money").isEmpty()) {
                c.put("title", "我在星辰理财已赚" + r.s("money") + "元");
            }
            return ok(c);
        });
        s.on("acmain/getAppShareContent.do", true, r -> {
            State.User u = r.user();
            Map<String, Object> c = shareContent(st, u, r.host);
            c.put("shareMoney", State.today().equals(u.shareDay) ? "0" : String.valueOf(GiftHandlers.todayShare(st)));
            c.put("level", String.valueOf(u.level));
            return ok(c);
        });
        s.on("index/getAppShareContent.do", false, r -> {
            Map<String, Object> c = shareContent(st, st.byPhone(r.s("userName")), r.host);
            c.put("img", c.get("image"));
            return ok(c);
        });
        // Invite page figures: rewards per friend, friends invited, money earned from them.
        s.on("index/getAllUserShareInfo.do", false, r -> {
            State.User u = st.userOrNull(r.s("userId"));
            Map<String, Object> rules = st.seedMap("giftRules");
            double earned = 0;
            int count = 0;
            if (u != null) {
                for (Map<String, Object> w : u.welfareLog) {
                    if (!"每日分享".equals(w.get("type"))) {
                        earned += num(w, "shareMoney");
                    }
                }
                count = invitees(st, u).size();
            }
            return ok(map("level", u == null ? 0 : u.level, "countMoney", String.valueOf(round2(earned)),
                    "bankMoney", rules.get("inviteRegister"), "proMoney", rules.get("inviteFirstInvestMax"),
                    "countUser", count));
        });
        // Invite rewards the user earned (register and first-invest rewards).
        s.on("index/getNewUserSignShareList.do", false, r -> {
            State.User u = st.userOrNull(r.s("userId"));
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            if (u != null) {
                for (Map<String, Object> w : u.welfareLog) {
                    if (!"每日分享".equals(w.get("type"))) {
                        Map<String, Object> m = new java.util.LinkedHashMap<String, Object>(w);
                        m.put("userPhone", ProductHandlers.mask(str(w, "userPhone")));
                        list.add(m);
                    }
                }
            }
            return okList(page(list, r.i("pageNo", 1), r.i("size", 20)));
        });
        // Invite page head: total invite rewards (userAgent), friends invited, distributor level.
        s.on("acmain/BroadCast.do", true, r -> {
            State.User u = r.user();
            double sum = 0;
            for (Map<String, Object> w : u.welfareLog) {
                sum += "每日分享".equals(w.get("type")) ? 0 : num(w, "shareMoney");
            }
            return ok(map("userAgent", String.valueOf(round2(sum + u.profit)), "useCount", invitees(st, u).size(),
                    "distributorLvl", u.level));
        });

        // Sharing money the user sent out, its receivers and what they earned with it.
        s.on("acmain/getSendSharingMoneyList.do", true, r -> {
            State.User u = r.user();
            List<Object> list = new ArrayList<Object>();
            for (State.Sharing sh : st.sharings) {
                if (sh.ownerId == u.id) {
                    list.add(map("sharingId", sh.id, "userId", String.valueOf(u.id), "fProductsName", sh.productName,
                            "sharingMoney", (long) sh.money, "money", part(st, sh) * sh.receivers.size(),
                            "getNumber", (long) num(st.seedMap("giftRules"), "sharingReceivers"),
                            "receiveNumber", sh.receivers.size(),
                            "sharingState", expired(sh),
                            "sharingCreateTime", sh.createTime, "sharingEndTime", sh.endTime));
                }
            }
            return okList(list);
        });
        s.on("acmain/getSendSharing.do", true, r -> {
            r.user();
            State.Sharing sh = sharing(st, r.s("sharingId"));
            List<Object> list = new ArrayList<Object>();
            if (sh != null) {
                for (Integer id : sh.receivers) {
                    State.User f = st.users.get(id);
                    boolean used = st.usedSharings.contains(id + ":" + sh.id);
                    list.add(map("sharingId", sh.id, "receiveUserId", String.valueOf(f.id), "trueName", f.trueName,
                            "userName", ProductHandlers.mask(f.phone), "sharingMoney", part(st, sh),
                            "sharingReceiveCreateTime", sh.receiveTimes.get(id), "oldState", expired(sh), "useState", used ? 1 : 0));
                }
            }
            return okList(list);
        });
        s.on("acmain/getSharingRate.do", true, r -> {
            r.user();
            return okList(page(rates(st, st.userOrNull(r.s("useUserId")), r.s("sharingId"), "sendRate"),
                    r.i("pageSize", 1), r.i("accuteSize", 20)));
        });
        s.on("acmain/getZSharingRate.do", true, r -> {
            State.User u = r.user();
            State.Order o = usedOn(u, r.s("sharingId"));
            return okList(page(rates(st, u, r.s("sharingId"), "useRate"), r.i("pageSize", 1), r.i("accuteSize", 20)),
                    "proMap", map("proName", o == null ? "" : o.product.get("name"),
                            "useFreeze", o == null ? 0 : o.sharingMoney, "buyMoney", o == null ? 0 : o.money));
        });
        // Sharing money the user received.
        s.on("acmain/getSharingMoneyList.do", true, r -> {
            State.User u = r.user();
            List<Object> list = new ArrayList<Object>();
            for (State.Sharing sh : st.sharings) {
                if (u.received.contains(sh.id)) {
                    list.add(map("sharingId", sh.id, "sharingMoney", (long) part(st, sh), "interestPeriod", sh.period,
                            "receiveCreateTime", sh.receiveTimes.get(u.id), "receiveEndTime", sh.endTime, "oldState", expired(sh),
                            "sharingUseState", st.usedSharings.contains(u.id + ":" + sh.id) ? 1 : 0));
                }
            }
            return okList(list);
        });
        // Sharing money created since the last look (shown once as a tip).
        s.on("acmain/getOverShaingMoney.do", true, r -> {
            State.User u = r.user();
            double old = u.shareGoldOld;
            u.shareGoldOld = 0;
            return ok(map("oldMoney", old));
        });
    }

    static Map<String, Object> shareContent(State st, State.User u, String host) {
        Map<String, Object> c = new java.util.LinkedHashMap<String, Object>(st.seedMap("shareContent"));
        c.put("url", host + "/member/regist"); // the app appends "parent=" + the sharer's phone
        return c;
    }

    /** What each of the (at most sharingReceivers) friends receives of a sharing: an equal whole-yuan part. */
    static double part(State st, State.Sharing sh) {
        return Math.floor(sh.money / num(st.seedMap("giftRules"), "sharingReceivers"));
    }

    /** 1 once the sharing's time is over (oldState: the money can no longer be used), else 0. */
    static int expired(State.Sharing sh) {
        return sh.endTime.compareTo(State.now()) > 0 ? 0 : 1;
    }

    static List<State.User> invitees(State st, State.User u) {
        List<State.User> l = new ArrayList<State.User>();
        for (State.User x : st.users.values()) {
            if (x.invitorId != null && x.invitorId == u.id) {
                l.add(x);
            }
        }
        return l;
    }

    static State.Sharing sharing(State st, String id) {
        for (State.Sharing sh : st.sharings) {
            if (String.valueOf(sh.id).equals(id.trim())) {
                return sh;
            }
        }
        return null;
    }

    static State.Order usedOn(State.User u, String sharingId) {
        for (State.Order o : u.orders) {
            if (o.sharingIds.contains(sharingId)) {
                return o;
            }
        }
        return null;
    }

    /** Daily interest that the receiver's use of a sharing brought, one row per day. */
    static List<Map<String, Object>> rates(State st, State.User receiver, String sharingId, String key) {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        State.Order o = receiver == null ? null : usedOn(receiver, sharingId);
        State.Sharing sh = sharing(st, sharingId);
        if (o != null && sh != null) {
            long days = Math.min(State.daysSince(o.buyTime), (long) num(o.product, "days"));
            for (long d = days; d >= 1; d--) {
                rows.add(map(key, round2(part(st, sh) * o.rate / 100 / 365),
                        "sharingReceiveCreateTime", State.plusDays(o.buyTime, (int) d).substring(0, 10)));
            }
        }
        return rows;
    }

    /** A purchase of a sharing product creates sharing money of the same amount (at most 500000). */
    static void create(State st, State.User u, State.Order o) {
        State.Sharing sh = new State.Sharing();
        sh.id = st.nextId++;
        sh.ownerId = u.id;
        sh.productName = String.valueOf(o.product.get("name"));
        sh.money = Math.min(o.money, 500000);
        sh.createTime = State.now();
        sh.endTime = State.plusDays(sh.createTime, (int) num(st.seedMap("giftRules"), "sharingDays"));
        st.sharings.add(0, sh);
        u.shareGoldOld += sh.money;
        // Friends the user already invited receive it at once.
        for (State.User f : invitees(st, u)) {
            receive(st, f, sh);
        }
    }

    static void receive(State st, State.User f, State.Sharing sh) {
        if (sh.receivers.size() < num(st.seedMap("giftRules"), "sharingReceivers") && !f.received.contains(sh.id)) {
            sh.receivers.add(f.id);
            sh.receiveTimes.put(f.id, State.now());
            f.received.add(sh.id);
            st.message(f, "收到分享金", "好友分享给您" + part(st, sh) + "元分享金，购买产品时可用。");
        }
    }

    /** A friend registered with u's phone as invitor: a welfare reward and u's open sharing money. */
    static void invited(State st, State.User u, State.User friend) {
        GiftHandlers.welfare(u, friend, num(st.seedMap("giftRules"), "inviteRegister"), "注册奖励");
        for (State.Sharing sh : st.sharings) {
            if (sh.ownerId == u.id && sh.endTime.compareTo(State.now()) > 0) {
                receive(st, friend, sh);
            }
        }
    }

    /** An invited user's first purchase rewards the invitor; a dealer invitor also gets profit. */
    static void firstInvest(State st, State.User u, double money) {
        State.User inv = u.invitorId == null ? null : st.users.get(u.invitorId);
        if (inv == null) {
            return;
        }
        Map<String, Object> rules = st.seedMap("giftRules");
        if (u.orders.size() == 1) {
            GiftHandlers.welfare(inv, u, Math.min(round2(money * num(rules, "inviteFirstInvestRate")),
                    num(rules, "inviteFirstInvestMax")), "首投奖励");
        }
        if (inv.level > 0) {
            DealerHandlers.profit(st, inv, u, money);
        }
    }
}
