package backend;

import com.google.gson.JsonObject;

/** Test access to the state of the server stand-in started last. */
public final class Backend {

    private Backend() {
    }

    private static State st() {
        return Server.last.st;
    }

    /** The SMS code last sent to this phone (the server prints it instead of sending it). */
    public static String sms(String phone) {
        return st().smsCodes.get(phone);
    }

    /** A registered user with the new-user gifts, signed in; returns {userId, token}. */
    public static String[] user(String phone, String password) {
        State.User u = st().newUser(phone, password);
        GiftHandlers.giveRegisterGifts(st(), u);
        st().login(u);
        return new String[]{String.valueOf(u.id), u.token};
    }

    /** Gives the user a balance, a pay password and, unless bank is null, a bound card of that seed bank. */
    public static void wallet(String phone, double balance, String payPassword, String bank) {
        State.User u = st().byPhone(phone);
        u.balance = balance;
        u.payPassword = payPassword;
        if (bank != null) {
            u.trueName = "张三";
            u.idCard = "110101199001011234";
            u.card = new State.Card();
            u.card.bankId = (int) State.num(WalletHandlers.bank(st(), bank), "bankId");
            u.card.bankName = bank;
            u.card.bankNumber = "6222020200112233445";
            u.card.userName = u.trueName;
            u.card.cardId = u.idCard;
            u.card.phone = phone;
        }
    }

    /** Money in the user's huoqibao (current account). */
    public static void huoqibao(String phone, double money) {
        st().byPhone(phone).huoqibao = money;
    }

    /** The server's seed content, which tests may change (e.g. huoqibao "state" 1 pauses transfers). */
    public static JsonObject seed() {
        return st().seed;
    }

    /** A holding order of seed product productId for money, bought now at the product's rate; returns its id. */
    public static int order(String phone, int productId, double money) throws Exception {
        State.Order o = new State.Order();
        o.id = st().nextId++;
        o.product = st().product(productId);
        o.money = money;
        o.rate = State.num(o.product, "yearRate");
        o.buyTime = State.now();
        o.endTime = State.plusDays(o.buyTime, (int) State.num(o.product, "days"));
        st().byPhone(phone).orders.add(0, o);
        return o.id;
    }

    /** Puts the user's first unused gift of this type (1 red packet, 2 rate coupon, 3 trial money) on an order. */
    public static void useGift(String phone, int type, int orderId) throws Exception {
        State.User u = st().byPhone(phone);
        for (State.Gift g : u.gifts) {
            if (g.type == type && g.state == 0) {
                GiftHandlers.apply(g, ProductHandlers.order(u, String.valueOf(orderId)));
                return;
            }
        }
    }

    /** Days (yyyy-MM-dd, oldest first) the user signed in on. */
    public static void signed(String phone, String... days) {
        java.util.Collections.addAll(st().byPhone(phone).signDates, days);
    }

    /** Welfare money for the user, logged under type (每日分享, 注册奖励, 首投奖励). */
    public static void welfare(String phone, double money, String type) {
        State.User u = st().byPhone(phone);
        GiftHandlers.welfare(u, u, money, type);
    }

    /** The answer to the registration picture code the server shows now (captcha2.svl). */
    public static String captcha() {
        return st().captchaAnswer;
    }

    /** Sharing money created since the user last looked (the personal tab's tip). */
    public static void shareGold(String phone, double money) {
        st().byPhone(phone).shareGoldOld = money;
    }

    /** Sets the user's level: 0 普通商户, 1..3 理财师 (1 the highest), 4 会员商户. */
    public static void level(String phone, int level) {
        st().byPhone(phone).level = level;
    }

    /**
     * A sub-merchant of the dealer (a user the dealer invited) who bought money of product 102 days ago;
     * the dealer's profit share of it is logged on that day.
     */
    public static void subMerchant(String dealerPhone, String phone, String name, double money, int days)
            throws Exception {
        State.User dealer = st().byPhone(dealerPhone);
        State.User sub = st().newUser(phone, "abc123");
        sub.trueName = name;
        sub.invitorId = dealer.id;
        order(phone, 102, money);
        age(phone, days);
        DealerHandlers.profit(st(), dealer, sub, money);
        dealer.profitLog.get(0).put("addTime", sub.orders.get(0).buyTime);
    }

    /** A withdrawal of kind (withdraw, welfare, profit) in state 1 待审核, 2 待打款, 3 done or -1 failed. */
    public static void deal(String phone, String kind, double money, int state) {
        WalletHandlers.deal(st(), st().byPhone(phone), kind, money).state = state;
    }

    /** The review state of the user's bound card: 0 under review, 1 passed, 2 refused. */
    public static void cardReview(String phone, int isPass) {
        st().byPhone(phone).card.isPass = isPass;
    }

    /** The user's server record as JSON (balance, huoqibao, payPassword, card, orders, gifts, ...). */
    public static JsonObject state(String phone) {
        return Server.GSON.toJsonTree(st().byPhone(phone)).getAsJsonObject();
    }

    /** Replaces one seed entry (JSON text) of the running server, e.g. seed("appVersion", "{...}"). */
    public static void seed(String key, String json) {
        st().seed.add(key, new com.google.gson.JsonParser().parse(json));
    }

    /** A message in the user's inbox (content/newMessage.do), as the server sends one. */
    public static void message(String phone, String title, String text) {
        st().message(st().byPhone(phone), title, text);
    }

    /** Lets days pass for the user's records (their interest days pass; ended terms settle). */
    public static void age(String phone, int days) {
        st().age(st().byPhone(phone), days);
    }

    /** Makes the user a dealer (distributor level 1 to 3). */
    public static void dealer(String phone, int level) {
        st().byPhone(phone).level = level;
    }

    /** friend (registered now with password abc123 unless known) is invited by invitor, as registering with an invitor does. */
    public static void invite(String invitor, String friend) {
        State.User f = st().byPhone(friend) != null ? st().byPhone(friend) : st().newUser(friend, "abc123");
        f.invitorId = st().byPhone(invitor).id;
        ShareHandlers.invited(st(), st().byPhone(invitor), f);
    }

    /** The owner bought money of the sharing product 102 days ago, creating sharing money; returns its sharingId. */
    public static int sharing(String owner, double money, int days) throws Exception {
        State.User u = st().byPhone(owner);
        ShareHandlers.create(st(), u, ProductHandlers.order(u, String.valueOf(order(owner, 102, money))));
        State.Sharing sh = st().sharings.get(0);
        sh.createTime = State.plusDays(sh.createTime, -days);
        sh.endTime = State.plusDays(sh.endTime, -days);
        sh.receiveTimes.replaceAll((id, t) -> State.plusDays(t, -days)); // friends invited before took it then
        return sh.id;
    }

    /** friend used the received sharing on a purchase of money of product 102 days ago. */
    public static void useSharing(String friend, int sharingId, double money, int days) throws Exception {
        State.User f = st().byPhone(friend);
        State.Order o = ProductHandlers.order(f, String.valueOf(order(friend, 102, money)));
        st().usedSharings.add(f.id + ":" + sharingId);
        o.sharingIds.add(String.valueOf(sharingId));
        o.sharingMoney = ShareHandlers.part(st(), ShareHandlers.sharing(st(), String.valueOf(sharingId)));
        o.buyTime = State.plusDays(o.buyTime, -days);
        o.endTime = State.plusDays(o.endTime, -days);
    }

    /** Runs run while the server answers nothing, as a slow server (its handlers wait for its state). */
    public static void held(Runnable run) {
        synchronized (st()) {
            run.run();
        }
    }
}
