/*
 * Stand-in backend: the in-memory state of the app's server (users, sessions, SMS codes, cards,
 * balances, orders, deals, gifts, sign-ins, sharing money, dealer data, messages) and the seed
 * content read from seed.json. One State per started Server.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

class State {

    static class User {
        int id;
        String phone, password, payPassword = "", trueName = "", idCard = "", headImg = "";
        String token, sessionId, registerTime;
        String deviceToken;   // push registration id, null until uploaded
        int level;            // 0 普通商户, 1..3 理财师, 4 会员商户
        int applyLevel;       // distributor level applied for (0 = none)
        Integer invitorId;
        double balance;       // 可用余额
        double huoqibao;      // 活期宝
        double welfare;       // 福利金 (left)
        double welfareDrawing;
        double profit;        // 分润余额 (dealer)
        double profitDrawing;
        double shareGoldOld;  // 分享金 not yet noticed
        int points;
        final List<String> signDates = new ArrayList<String>();
        Card card;
        final List<Order> orders = new ArrayList<Order>();
        final List<Deal> deals = new ArrayList<Deal>();
        final List<Gift> gifts = new ArrayList<Gift>();
        final List<Map<String, Object>> messages = new ArrayList<Map<String, Object>>();
        final List<Map<String, Object>> welfareLog = new ArrayList<Map<String, Object>>();
        final List<Map<String, Object>> insurances = new ArrayList<Map<String, Object>>();
        final List<Map<String, Object>> profitLog = new ArrayList<Map<String, Object>>();
        final List<Integer> received = new ArrayList<Integer>(); // sharing ids received
        boolean verified;     // ID-card photos accepted
        String redDay = "", shareDay = "";   // last red-packet / welfare-share day
        double huoqibaoEarned;
        String huoqibaoDay = today();

        String levelName() {
            switch (level) {
                case 1: return "一级理财师";
                case 2: return "二级理财师";
                case 3: return "星级理财师";
                case 4: return "会员商户";
                default: return "普通商户";
            }
        }
    }

    static class Card {
        int bankId;
        String bankName, bankNumber, province, city, bankAddress, bankAddress2, userName, cardId, phone;
        int isPass = 1;
    }

    /** One purchase (fpuid). */
    static class Order {
        int id;
        Map<String, Object> product;
        double money, rate, raiseRate, redMoney, experienceMoney, sharingMoney;
        String buyTime, endTime;
        double rolledOut;
        int state;            // 0 holding, 2 ended (moved to history)
        final Set<String> sharingIds = new HashSet<String>();
        final List<Map<String, Object>> rollOuts = new ArrayList<Map<String, Object>>();
    }

    /** A money movement: recharge (orders list), withdrawal, welfare or profit withdrawal. */
    static class Deal {
        String kind;          // "recharge", "withdraw", "welfare", "profit"
        String orderId, createTime;
        double money, fee;
        int state;            // recharge: 0 unpaid, 1 paid; withdrawals: 1 待审核, 2 待打款, 3 done, -1 failed
    }

    /** A gift: type 1 red packet, 2 rate coupon, 3 trial money. */
    static class Gift {
        int id, type, day, fpuid, cid;
        String name, overTime, source = "register", lastTime;
        double amount, rule;
        int state;            // 0 unused, 1 used, 3 expired
        boolean shared;       // a new user's gift opens once shared (activity/getGiftShare.do)
        String productId = "";
    }

    /** Sharing money (分享金) created by a purchase, received by invited friends. */
    static class Sharing {
        int id, ownerId, period = 30, scale = 1;
        String productName, createTime, endTime;
        double money;
        final List<Integer> receivers = new ArrayList<Integer>();
        final Map<Integer, String> receiveTimes = new HashMap<Integer, String>(); // receiver id -> when taken
    }

    final JsonObject seed;
    final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    final Map<String, String> smsCodes = new HashMap<String, String>();
    final Map<String, Long> smsTimes = new HashMap<String, Long>();
    String captchaAnswer;                                      // of the picture code captcha2.svl shows
    final Set<String> usedCodes = new HashSet<String>();       // redeem codes
    final Set<String> redeemed = new HashSet<String>();        // "userId:productId" a code opened
    final Set<String> usedSharings = new HashSet<String>();    // "userId:sharingId"
    final Map<Integer, Double> sold = new HashMap<Integer, Double>();         // product id -> money bought
    final List<Map<String, Object>> buyRecords = new ArrayList<Map<String, Object>>();
    final List<Sharing> sharings = new ArrayList<Sharing>();
    final List<Map<String, Object>> broadcast = new ArrayList<Map<String, Object>>();
    final Map<String, byte[]> images = new HashMap<String, byte[]>();   // uploaded avatars by path
    final Random random = new Random();
    int nextId = 10001;

    State(File seedFile) throws IOException {
        seed = new JsonParser().parse(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    // ---- seed access ----

    /** A seed value as plain Java (Map, List, String, Long or Double, Boolean). */
    Object seedValue(String key) {
        return plain(seed.get(key));
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> seedMap(String key) {
        Object v = seedValue(key);
        return v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<String, Object>();
    }

    @SuppressWarnings("unchecked")
    List<Map<String, Object>> seedList(String key) {
        Object v = seedValue(key);
        return v instanceof List ? (List<Map<String, Object>>) v : new ArrayList<Map<String, Object>>();
    }

    static Object plain(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return null;
        }
        if (e.isJsonObject()) {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            for (Map.Entry<String, JsonElement> en : ((JsonObject) e).entrySet()) {
                m.put(en.getKey(), plain(en.getValue()));
            }
            return m;
        }
        if (e.isJsonArray()) {
            List<Object> l = new ArrayList<Object>();
            for (JsonElement x : (JsonArray) e) {
                l.add(plain(x));
            }
            return l;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return p.getAsBoolean();
        }
        if (p.isNumber()) {
            double d = p.getAsDouble();
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? (Object) (long) d : (Object) d;
        }
        return p.getAsString();
    }

    static double num(Map<String, Object> m, String k) {
        Object v = m.get(k);
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        try {
            return v == null ? 0 : Double.parseDouble(v.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String str(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v == null ? "" : v.toString();
    }

    // ---- products ----

    Map<String, Object> product(int id) throws Server.ApiError {
        for (Map<String, Object> p : seedList("products")) {
            if ((int) num(p, "id") == id) {
                return p;
            }
        }
        throw Server.fail("产品不存在");
    }

    double left(Map<String, Object> p) {
        Double s = sold.get((int) num(p, "id"));
        return num(p, "total") - num(p, "invested") - (s == null ? 0 : s);
    }

    /** Percent invested, 0..100. */
    double progress(Map<String, Object> p) {
        double total = num(p, "total");
        return total <= 0 ? 0 : round2((total - left(p)) * 100 / total);
    }

    int buyers(Map<String, Object> p) {
        int n = (int) num(p, "buyers");
        for (Map<String, Object> r : buyRecords) {
            if (num(r, "fpid") == num(p, "id")) {
                n++;
            }
        }
        return n;
    }

    // ---- users and sessions ----

    User byPhone(String phone) {
        for (User u : users.values()) {
            if (u.phone.equals(phone)) {
                return u;
            }
        }
        return null;
    }

    User newUser(String phone, String password) {
        User u = new User();
        u.id = nextId++;
        u.phone = phone;
        u.password = password;
        u.registerTime = now();
        users.put(u.id, u);
        return u;
    }

    /** Opens a session: a new token (signs later requests) and session id. */
    void login(User u) {
        u.token = UUID.randomUUID().toString().replace("-", "");
        u.sessionId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }

    /** The signed-in user with this id, or "-100 请先登录" when unknown or not signed in. */
    User session(String userId) throws Server.ApiError {
        User u = null;
        try {
            u = users.get(Integer.valueOf(userId));
        } catch (NumberFormatException e) {
            // not a user id
        }
        if (u == null || u.token == null) {
            throw new Server.ApiError("-100", "登录已失效，请重新登录");
        }
        settle(u);
        return u;
    }

    /** Daily huoqibao interest; orders whose term is over end: principal and interest go back to the balance. */
    void settle(User u) {
        String now = now();
        double rate = num(seedMap("huoqibao"), "yearRate");
        while (u.huoqibaoDay.compareTo(today()) < 0) {
            double i = round2(u.huoqibao * rate / 100 / 365);
            u.huoqibao = round2(u.huoqibao + i);
            u.huoqibaoEarned = round2(u.huoqibaoEarned + i);
            u.huoqibaoDay = plusDays(u.huoqibaoDay + " 00:00:00", 1).substring(0, 10);
        }
        for (Order o : u.orders) {
            if (o.state == 0 && o.endTime.compareTo(now) <= 0) {
                o.state = 2;
                u.balance = round2(u.balance + o.money - o.rolledOut + expected(o) + o.sharingMoney * o.rate / 100 / 365
                        * num(o.product, "days"));
            }
        }
    }

    User userOrNull(String userId) {
        try {
            return users.get(Integer.valueOf(userId));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    String sessionId(String userId) {
        User u = userOrNull(userId);
        return u != null && u.sessionId != null ? u.sessionId : "0";
    }

    /** Makes, stores and logs a 6-digit SMS code for this phone. */
    String sendSms(String phone, String purpose) {
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(phone, code);
        System.out.println("[backend] SMS to " + phone + " (" + purpose + "): code " + code);
        return code;
    }

    void checkSms(String phone, String code) throws Server.ApiError {
        String want = smsCodes.get(phone);
        if (want == null || !want.equals(code)) {
            throw Server.fail("验证码错误");
        }
        smsCodes.remove(phone);
    }

    void checkPayPassword(User u, String pw) throws Server.ApiError {
        if (u.payPassword.isEmpty()) {
            throw new Server.ApiError("-500", "未设置支付密码");
        }
        if (!u.payPassword.equals(pw)) {
            throw new Server.ApiError("-500", "支付密码错误");
        }
    }

    void message(User u, String title, String text) {
        u.messages.add(0, Server.map("Id", u.messages.size() + 1, "remark", title, "message", text,
                "time", now(), "state", 0));
    }

    /**
     * Lets days pass for the user's records (for every record when u is null): each date they hold
     * moves that many days into the past, so interest days, ended terms, income records, expiries,
     * sign-ins and once-a-day limits reckon as if the days had gone by.
     */
    void age(User u, int days) {
        for (User x : users.values()) {
            if (u != null && x != u) {
                continue;
            }
            x.registerTime = back(x.registerTime, days);
            x.huoqibaoDay = back(x.huoqibaoDay, days);
            x.redDay = back(x.redDay, days);
            x.shareDay = back(x.shareDay, days);
            x.signDates.replaceAll(d -> back(d, days));
            for (Order o : x.orders) {
                o.buyTime = back(o.buyTime, days);
                o.endTime = back(o.endTime, days);
                back(o.rollOuts, days);
            }
            for (Deal d : x.deals) {
                d.createTime = back(d.createTime, days);
            }
            for (Gift g : x.gifts) {
                g.lastTime = back(g.lastTime, days);
                g.overTime = back(g.overTime, days);
            }
            back(x.messages, days);
            back(x.welfareLog, days);
            back(x.insurances, days);
            back(x.profitLog, days);
        }
        if (u == null) {
            for (Sharing sh : sharings) {
                sh.createTime = back(sh.createTime, days);
                sh.endTime = back(sh.endTime, days);
                sh.receiveTimes.replaceAll((id, t) -> back(t, days));
            }
            back(buyRecords, days);
        }
    }

    private static void back(List<Map<String, Object>> records, int days) {
        for (Map<String, Object> m : records) {
            m.replaceAll((k, v) -> v instanceof String ? back((String) v, days) : v);
        }
    }

    /** A date ("yyyy-MM-dd", with or without the time) days earlier; other text as it is. */
    private static String back(String time, int days) {
        if (time == null || !time.matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            return time;
        }
        return time.length() == 10 ? plusDays(time + " 00:00:00", -days).substring(0, 10) : plusDays(time, -days);
    }

    // ---- money helpers ----

    /** Money still invested in holding orders. */
    static double frozen(User u) {
        double s = 0;
        for (Order o : u.orders) {
            if (o.state == 0) {
                s += o.money - o.rolledOut;
            }
        }
        return round2(s);
    }

    /** Interest earned so far by an order (simple interest per day). */
    static double earned(Order o) {
        long days = Math.min(daysSince(o.buyTime), (long) num(o.product, "days"));
        return round2((o.money - o.rolledOut) * (o.rate + o.raiseRate) / 100 / 365 * days);
    }

    /** Interest the order gives over its whole term. */
    static double expected(Order o) {
        return round2((o.money - o.rolledOut) * (o.rate + o.raiseRate) / 100 / 365 * num(o.product, "days"));
    }

    static double round2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    static String now() {
        return fmt(new Date());
    }

    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    static String fmt(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
    }

    static String plusDays(String time, int days) {
        try {
            Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time);
            return fmt(new Date(d.getTime() + days * 86400000L));
        } catch (Exception e) {
            return time;
        }
    }

    static long daysSince(String time) {
        try {
            Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time);
            return Math.max(0, (System.currentTimeMillis() - d.getTime()) / 86400000L);
        } catch (Exception e) {
            return 0;
        }
    }
}
