/*
 * Covers recharge, withdrawal, bank-card binding and change, the supported-banks list and the
 * huoqibao wallet, each driven through its screen against the Backend server. The helpers seed a
 * signed-in user with Backend.wallet and open each screen with the extras the personal tab would
 * pass. They also type the pay password on the on-screen keypad and post raw forms to the server
 * to act as the payment gateway or a second device. Assertions check both screen texts and the
 * account's JSON in Backend through user() and money(). The jobs tests follow the main paths, and
 * the rules tests probe limits and refusals.
 */
package com.elriza.yhb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import backend.Backend;

import com.elriza.myview.PullRefreshListView2;
import com.fuiou.pay.FyPay;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Phone;

/** Recharge, withdrawal, bank cards and the huoqibao wallet, each run on the phone against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WalletJobsTest {

    private static final String ICBC = "中国工商银行";
    /**
     * userWith stores this pay password on Backend and payPassword types it, so every paying test
     * depends on both using the same constant.
     */
    private static final String PAY_PASSWORD = "123456";

    // ---- helpers ----

    /** A signed-in user with a balance, the pay password and (unless bank is null) a bound card. */
    private static Phone userWith(double balance, String bank) throws Exception {
        // The wallet is seeded after loggedIn has registered PHONE, so it belongs to the same
        // account the phone is signed in as.
        Phone p = new Phone().boot();
        Users.loggedIn();
        Backend.wallet(Users.PHONE, balance, PAY_PASSWORD, bank);
        return p;
    }

    /** Opens RechargeActivity with the extras PersonalFragment.goRecharge passes for the bound card. */
    private static void openRecharge(Phone p, String bank) throws Exception {
        Intent i = new Intent();
        i.putExtra("trueName", "张三");
        i.putExtra("bankName", bank);
        i.putExtra("cardId", "110101199001011234");
        i.putExtra("bankNumber", "6222020200112233445");
        // The logo URL is built from p.server, so image loads go to the same test server.
        i.putExtra("logo", p.server + "/img/bank_icbc.png");
        i.putExtra("resume", "账户安全由银行和保理公司共同保障");
        p.launch(RechargeActivity.class, i);
        // The limits hint appears only once the screen has loaded the card's limits, so tests
        // start from a filled-in screen.
        assertTrue(p.waitFor(() -> p.text("txt_hint").startsWith("该卡单笔限额")));
    }

    /** Opens DopositActivity with the extras PersonalFragment.goDeposit passes; money is the balance it shows. */
    private static void openWithdraw(Phone p, String money) throws Exception {
        Intent i = new Intent();
        i.putExtra("bankName", ICBC);
        i.putExtra("bankNumber", "6222020200112233445");
        // The screen trusts this balance; withdrawRules passes 200 while Backend holds only 5, so
        // the screen's own check passes and the server's refuses.
        i.putExtra("money", money);
        i.putExtra("logo", p.server + "/img/bank_icbc.png");
        i.putExtra("resume", "账户安全由银行和保理公司共同保障");
        p.launch(DopositActivity.class, i);
        assertTrue(p.waitFor(() -> "T+1个工作日到账".equals(p.text("date"))));
    }

    /** Opens CurrentActivity as PersonalFragment does; "userMoney" is the balance PersonalFragment caches. */
    private static void openHuoqibao(Phone p, String userMoney) throws Exception {
        // The screen reads the balance from loginInfo rather than from an extra, so it is written
        // before launch; mode 0 is MODE_PRIVATE.
        RuntimeEnvironment.getApplication().getSharedPreferences("loginInfo", 0).edit()
                .putString("userMoney", userMoney).commit();
        p.launch(CurrentActivity.class, new Intent().putExtra("resume", "账户安全由银行和保理公司共同保障"));
        assertTrue(p.waitFor(() -> p.find("mainLayout") != null));
    }

    /** Types the pay password on the keypad once it shows. */
    private static void payPassword(Phone p, String digits) throws Exception {
        // Waits for the keypad's title, then taps each digit by its label.
        assertTrue(p.waitFor(() -> p.find("请输入支付密码") != null));
        for (char c : digits.toCharArray()) {
            p.tap(String.valueOf(c));
        }
    }

    /** Types an amount into the recharge form and pays it with the pay password; the keypad shows the answer. */
    private static void recharge(Phone p, String amount) throws Exception {
        p.type("inputMoney", amount);
        p.tap("next");
        payPassword(p, PAY_PASSWORD);
    }

    /** Turns the picker's wheel `wheel` to `row` and confirms. */
    private static void pickWheel(Phone p, int wheel, int row) throws Exception {
        // Wheel and row are zero-based: wheel 0, row 1 is the second entry, for example 中国建设银行 in
        // the bank picker.
        assertTrue(p.waitFor(() -> p.find("确定") != null));
        p.wheel(wheel, row);
        p.tap("确定");
    }

    /** A request straight to the server (as the payment gateway or a second device would send it). */
    private static void post(Phone p, String path, String form) throws Exception {
        // Posts the form body as-is to the server path; asserting 200 makes a refused request fail
        // the test right here.
        HttpURLConnection c = (HttpURLConnection) new URL(p.server + "/" + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes("UTF-8"));
        assertEquals(200, c.getResponseCode());
        // Reading and closing the input stream completes the exchange before the test checks
        // Backend's state.
        c.getInputStream().close();
    }

    /** The data rows of a pull-to-refresh list (its header row not counted). */
    private static int rows(PullRefreshListView2 list) {
        return list.getRefreshableView().getAdapter().getCount() - list.getRefreshableView().getHeaderViewsCount();
    }

    private static JsonObject user() {
        return Backend.state(Users.PHONE);
    }

    private static double money(String key) {
        // Reads a numeric field of the account JSON, such as balance or huoqibao.
        return user().get(key).getAsDouble();
    }

    // ---- jobs ----

    @Test
    public void recharge_wrongPayPasswordThenUnpaidPayment_orderStaysUnpaid() throws Exception {
        Phone p = userWith(0, ICBC);
        openRecharge(p, ICBC);
        // Only the last four digits of 6222020200112233445 are shown: 3445.
        assertEquals("**** **** **** 3445", p.text("bankNum"));
        assertEquals("该卡单笔限额5万元，单日限额5万元，单月限额50万元", p.text("txt_hint"));

        p.type("inputMoney", "100");
        p.tap("next");
        // A wrong password keeps the keypad open with an error, so the right one can be typed
        // next.
        payPassword(p, "111111");
        assertTrue(p.waitFor(() -> p.find("密码输入错误") != null));
        payPassword(p, PAY_PASSWORD);
        // The billing stand-in answers unpaid; the keypad shows its answer and the screen stays.
        assertTrue(p.waitFor(() -> p.find("支付未完成") != null));
        assertEquals("RechargeActivity", p.name());

        // The unpaid attempt is still recorded as a recharge deal of 100 with state 0, and the
        // balance does not change.
        JsonObject deal = user().getAsJsonArray("deals").get(0).getAsJsonObject();
        assertEquals("recharge", deal.get("kind").getAsString());
        assertEquals(100, deal.get("money").getAsDouble(), 0);
        assertEquals(0, deal.get("state").getAsInt());
        assertEquals(0, money("balance"), 0);
    }

    @Test
    public void rechargeRecords_showEachOrderWithItsState_sumCountsPaidOnes() throws Exception {
        Phone p = userWith(0, ICBC);
        openRecharge(p, ICBC);
        recharge(p, "100");
        assertTrue(p.waitFor(() -> p.find("支付未完成") != null));
        p.back();
        openRecharge(p, ICBC);
        recharge(p, "50");
        assertTrue(p.waitFor(() -> p.find("支付未完成") != null));
        p.tap("×"); // closes the keypad
        // The gateway's notice pays the first order (100).
        JsonArray deals = user().getAsJsonArray("deals");
        // Deals are stored newest first, so index 1 is the first order of 100 and index 0 is the
        // later 50.
        post(p, "Fy/fuyou/orderBack.do", "mchntOrderId=" + deals.get(1).getAsJsonObject().get("orderId").getAsString());
        assertEquals(100, money("balance"), 0);

        p.tap("details");
        assertEquals("RechargeDetailsActivity", p.name());
        // The sum counts paid orders only: 100, not 150.
        assertTrue(p.waitFor(() -> "100".equals(p.text("sumMoney"))));
        assertEquals(2, rows((PullRefreshListView2) p.find("detailsListView")));
        assertNotNull(p.find("充值失败")); // the unpaid 50, newest first
        assertNotNull(p.find("充值成功"));
    }

    @Test
    public void withdraw_aboveTheBalanceRefused_thenSubmittedToTheBoundCard() throws Exception {
        Phone p = userWith(200, ICBC);
        openWithdraw(p, "200");
        // 300 is more than the 200 balance, so the screen refuses before any dialog.
        p.type("inputMoney", "300");
        p.tap("next");
        assertEquals("可提现金额不足", p.toast());
        p.type("inputMoney", "."); // a lone decimal point is refused, not parsed
        p.tap("next");
        assertEquals("请输入正确的提现金额", p.toast());

        p.type("inputMoney", "50");
        p.tap("next");
        // A valid amount first shows a confirmation with the T+1 arrival note.
        assertTrue(p.dialog().contains("T+1个工作日到账"));
        p.tap("继续提现");
        payPassword(p, PAY_PASSWORD);
        assertTrue(p.waitFor(() -> p.name().equals("ZhiFuResultActivity")));
        assertEquals("恭喜您，提现申请成功！", p.text("title"));
        // 200 - 50 = 150 remains on Backend after the request is accepted.
        assertEquals(150, money("balance"), 0);
    }

    @Test
    public void withdrawalDetail_listsAmountFeeDateAndState() throws Exception {
        Phone p = userWith(200, ICBC);
        openWithdraw(p, "200");
        p.type("inputMoney", "80");
        p.tap("next");
        p.tap("继续提现");
        payPassword(p, PAY_PASSWORD);
        assertTrue(p.waitFor(() -> p.name().equals("ZhiFuResultActivity")));

        // Reopened with 120, the balance left after withdrawing 80.
        openWithdraw(p, "120");
        p.tap("details");
        assertEquals("DopositDetailActivity", p.name());
        assertTrue(p.waitFor(() -> "80".equals(p.text("sumMoney"))));
        assertEquals("80", p.text("money"));
        // A 0.1% fee on 80 gives 0.08.
        assertEquals("0.08", p.text("payFee")); // withdrawConfig "002": 0.1%
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()), p.text("date"));
        // 待审核 means "awaiting review"; a new withdrawal starts in that state.
        assertEquals("待审核", p.text("state"));
    }

    @Test
    public void bindCard_fromTheEmptyCardList_withPickersAndSmsCode() throws Exception {
        Phone p = userWith(0, null);
        p.launch(BankCardActivity.class, null);
        // No card yet: the list opens the form by itself.
        assertTrue(p.waitFor(() -> p.name().equals("AddBankActivity") && p.find("mian_Linear") != null));
        assertEquals("添加银行卡", p.text("title"));
        // Fields are checked in order: name, then bank, then province and city, each refusal
        // naming the first missing one.
        p.tap("add");
        assertEquals("请输入姓名", p.toast());

        p.type("userName", "张三");
        // The cardNumber field holds the identity number; Backend stores it as idCard.
        p.type("cardNumber", "110101199001011234");
        p.tap("add");
        assertEquals("请选择银行名称", p.toast());
        p.tap("bankName");
        pickWheel(p, 0, 1);
        assertEquals("中国建设银行", p.text("bankName2"));
        p.tap("add");
        assertEquals("请选择省份城市", p.toast());
        p.tap("city");
        pickWheel(p, 0, 1); // asset province_data.xml: 北京市, 上海市, ...
        // The city text joins province and city, so 上海市 appears twice.
        assertEquals("上海市上海市", p.text("city2"));
        p.type("bankAddress1", "上海分行");
        p.type("bankAddress2", "徐汇支行");
        p.type("num", "6217000010001234567");
        p.type("phone", Users.PHONE);
        p.tap("btn_sendSms");
        // Waits until Backend has sent a code to the phone before typing it.
        assertTrue(p.waitFor(() -> Backend.sms(Users.PHONE) != null));
        p.type("et_sms", Backend.sms(Users.PHONE));
        p.tap("add");

        assertTrue(p.waitFor(() -> p.name().equals("BankCardActivity") && p.find("中国建设银行") != null));
        // The new card shows only its last four digits, 4567.
        assertEquals("**** **** **** 4567", p.text("bankNum"));
        JsonObject card = user().getAsJsonObject("card");
        assertEquals("上海市", card.get("province").getAsString());
        assertEquals("110101199001011234", user().get("idCard").getAsString());
    }

    @Test
    public void changeCard_prefilledForm_thenTheTwoPhotoTabs_cardWaitsForReview() throws Exception {
        Phone p = userWith(0, ICBC);
        p.launch(BankCardActivity.class, null);
        assertTrue(p.waitFor(() -> p.find("点 我 更 换 银 行 卡") != null));
        p.tap("点 我 更 换 银 行 卡");
        p.tap("确定更换");
        assertTrue(p.waitFor(() -> p.name().equals("AddBankActivity") && p.find("mian_Linear") != null));
        assertEquals("修改银行卡", p.text("title"));
        // The identity number keeps its first 6 and last 4 characters, with the middle 8 masked.
        assertEquals("110101********1234", p.text("cardNumber"));
        assertEquals(ICBC, p.text("bankName2"));

        p.tap("bankName");
        // Row 2 of the bank wheel is the bank Backend records below, 招商银行.
        pickWheel(p, 0, 2);
        p.type("num", "6225880012345678");
        p.tap("btn_sendSms");
        assertTrue(p.waitFor(() -> Backend.sms(Users.PHONE) != null));
        p.type("et_sms", Backend.sms(Users.PHONE));
        p.tap("add");
        // Submitting a change opens the photo tabs, starting on the lost-card page.
        assertTrue(p.waitFor(() -> p.name().equals("ChangeBankActivity")));
        assertNotNull(p.find("原卡挂失证明")); // the lost-card page asks for the loss certificate
        p.tap("其他情况换卡");
        // Tapping the other-case option moves the pager to tab 1.
        assertEquals(1, ((android.support.v4.view.ViewPager) p.find("vp")).getCurrentItem());
        assertNotNull(p.find("原银行卡正面")); // the other page for the old card's front
        assertNull(p.find("原卡挂失证明"));

        JsonObject card = user().getAsJsonObject("card");
        assertEquals("招商银行", card.get("bankName").getAsString());
        // isPass 0 means the changed card waits for review, so the card list shows the review
        // message on return.
        assertEquals(0, card.get("isPass").getAsInt());
        p.back();
        assertTrue(p.waitFor(() -> p.find("银行卡审核中，请耐心等待") != null));
    }

    @Test
    public void supportedBanks_listEachBankWithItsLimits() throws Exception {
        Phone p = userWith(0, ICBC);
        p.launch(BankCardActivity.class, null);
        assertTrue(p.waitFor(() -> p.find("btn_zhichi") != null && p.find("点 我 更 换 银 行 卡") != null));
        p.tap("btn_zhichi");
        assertEquals("ZhiChiActivity", p.name());
        // The first row's limits and name belong to 中国工商银行.
        assertTrue(p.waitFor(() -> "单笔5万，单日5万，单月50万".equals(p.text("txt_bankDescribe"))));
        assertEquals(ICBC, p.text("txt_bankName"));
        // Backend lists three banks, and the last row is checked as well.
        assertEquals(3, ((android.support.v7.widget.RecyclerView) p.find("rv_yhk")).getAdapter().getItemCount());
        assertNotNull(p.find("招商银行")); // the last row shows too
    }

    @Test
    public void huoqibaoTransferIn_aboveTheBalanceRefused_thenMovesBalanceIn() throws Exception {
        Phone p = userWith(500, null);
        openHuoqibao(p, "500");
        // A new huoqibao wallet shows 0.00 total and a 4.50% rate.
        assertEquals("0.00", p.text("zongzichan"));
        assertEquals("4.50%", p.text("rate"));
        p.tap("chongzhi");
        // The transfer-in screen shows the balance cached in loginInfo, 500.
        assertEquals("500", p.text("userMoney"));
        // 600 is more than 500, so the screen refuses without reaching the keypad.
        p.type("etMoney", "600");
        p.tap("confirm");
        assertEquals("可转入金额不足", p.toast());
        p.type("etMoney", "."); // a lone decimal point is refused, not parsed
        p.tap("confirm");
        assertEquals("请输入正确的金额", p.toast());

        p.type("etMoney", "300");
        p.tap("confirm");
        payPassword(p, PAY_PASSWORD);
        assertTrue(p.waitFor(() -> p.name().equals("HuoqibaoResultActivity")));
        assertEquals("成功转入300元", p.text("txt_money"));
        assertEquals(200, money("balance"), 0);
        // 300 moves from the balance to huoqibao: the balance goes from 500 to 200 and huoqibao
        // from 0 to 300.
        assertEquals(300, money("huoqibao"), 0);

        p.tap("back");
        // Going back reloads the total, which now shows 300.00.
        assertTrue(p.waitFor(() -> "300.00".equals(p.text("zongzichan"))));
    }

    @Test
    public void huoqibaoTransferOut_movesMoneyBackToTheBalance() throws Exception {
        Phone p = userWith(0, null);
        Backend.huoqibao(Users.PHONE, 300);
        openHuoqibao(p, "0");
        assertTrue(p.waitFor(() -> "300.00".equals(p.text("zongzichan"))));
        p.tap("tixian");
        // The transfer-out maximum is the whole huoqibao holding, 300.
        assertEquals("本次最多可转出300元", p.text("tvMoney"));
        p.type("zhuanchu", "."); // a lone decimal point is refused, not parsed
        p.tap("confirm");
        assertEquals("请输入正确的转出金额", p.toast());
        p.type("zhuanchu", "100");
        p.tap("confirm");
        payPassword(p, PAY_PASSWORD);
        assertTrue(p.waitFor(() -> p.name().equals("ZhiFuResultActivity")));
        assertEquals("成功转出100元至账户余额。", p.text("txt_hint"));
        assertEquals(200, money("huoqibao"), 0);
        // 100 moves back: huoqibao drops from 300 to 200 and the balance rises from 0 to 100.
        assertEquals(100, money("balance"), 0);
    }

    // ---- rules ----

    @Test
    public void rechargeAmountRules_andAPaidAnswerOpensTheResult() throws Exception {
        Phone p = userWith(0, "招商银行");
        openRecharge(p, "招商银行");
        // This bank's limits are a 20000 maximum and a 2 minimum, shown as the input hint.
        assertEquals("单笔限额2万元，2元起充。", ((android.widget.EditText) p.find("inputMoney")).getHint().toString());
        p.tap("next");
        assertEquals("请先输入充值金额", p.toast());
        p.type("inputMoney", "1");
        p.tap("next");
        assertEquals("起充金额为2元", p.toast());
        p.type("inputMoney", "20001");
        p.tap("next");
        assertEquals("单笔上限为2万元", p.toast());
        // The empty, too-small and too-large amounts are all refused on the screen, so no deal
        // reaches Backend.
        assertEquals(0, user().getAsJsonArray("deals").size());

        // The switch makes payment answer "paid"; finally turns it back off even if an assertion
        // fails, so later tests stay on the unpaid path.
        FyPay.setPaidForTest(true);
        try {
            // 20000 equals the maximum and is accepted.
            recharge(p, "20000");
            assertTrue(p.waitFor(() -> p.name().equals("ZhiFuResultActivity")));
            assertEquals("恭喜您，充值成功！", p.text("title"));
        } finally {
            FyPay.setPaidForTest(false);
        }
    }

    @Test
    public void rechargeRecords_pageByTwenty() throws Exception {
        Phone p = userWith(0, ICBC);
        String userId = RuntimeEnvironment.getApplication().getSharedPreferences("loginInfo", 0).getString("userId", "");
        for (int i = 1; i <= 21; i++) {
            // Creates 21 orders, o1 to o21, with amounts 11 to 31.
            post(p, "app2/acmain/toDeposit.do", "userId=" + userId + "&amt=" + (i + 10) + "&mchntOrderId=o" + i);
        }
        post(p, "Fy/fuyou/orderBack.do", "mchntOrderId=o1");
        // Only o1 (11) and o2 (12) are paid.
        post(p, "Fy/fuyou/orderBack.do", "mchntOrderId=o2");
        p.launch(RechargeDetailsActivity.class, null);
        PullRefreshListView2 list = (PullRefreshListView2) p.find("detailsListView");
        // The first page holds 20 of the 21 orders.
        assertTrue(p.waitFor(() -> rows(list) == 20));
        // 11 + 12 = 23, the paid orders only.
        assertEquals("23", p.text("sumMoney")); // 11 + 12: paid orders only
        p.pull("detailsListView", true);
        assertTrue(p.waitFor(() -> rows(list) == 21));
        p.pull("detailsListView", true);
        assertTrue(p.waitFor(() -> "没有数据了".equals(p.toast())));
        p.pull("detailsListView", false);
        // Refresh is asynchronous, so the check also waits until refreshing ends before counting
        // the 20 rows.
        assertTrue(p.waitFor(() -> !list.isRefreshing() && rows(list) == 20));
    }

    @Test
    public void withdrawRules_minimumAndBalanceChecks_serverRefusesWhatItDoesNotHold() throws Exception {
        Phone p = userWith(5, ICBC);
        openWithdraw(p, "5");
        p.type("inputMoney", "5");
        p.tap("next");
        // With a balance of 5, below the 10 minimum, the screen refuses whatever amount is typed.
        assertEquals("您的可提现金额低于10元", p.toast());
        p.back();

        openWithdraw(p, "200");
        p.type("inputMoney", "9");
        p.tap("next");
        // 9 is below the minimum of 10 even though the claimed 200 would cover it.
        assertEquals("提现金额不能低于10元", p.toast());
        // The screen was opened with a balance the server no longer holds.
        p.type("inputMoney", "100");
        p.tap("next");
        p.tap("继续提现");
        payPassword(p, PAY_PASSWORD);
        // The server holds only 5, so it refuses the 100 and the balance stays unchanged.
        assertTrue(p.waitFor(() -> p.find("可提现余额不足") != null));
        assertEquals(5, money("balance"), 0);
    }

    @Test
    public void huoqibaoRules_pausedTransfers_andTransferOutLimits() throws Exception {
        Phone p = userWith(0, null);
        Backend.huoqibao(Users.PHONE, 100);
        // State 1 in the huoqibao config pauses both directions, and the screen shows the
        // maintenance notice.
        Backend.seed().getAsJsonObject("huoqibao").addProperty("state", 1);
        openHuoqibao(p, "0");
        assertEquals("系统维护中，暂停转入转出", p.text("tishi"));
        p.tap("chongzhi");
        assertEquals("系统维护中，暂停转入转出", p.toast());
        p.tap("tixian");
        // Transfer out is blocked too; the screen stays on CurrentActivity.
        assertEquals("CurrentActivity", p.name());

        // Pausing is turned back off before the stale-maximum case.
        Backend.seed().getAsJsonObject("huoqibao").addProperty("state", 0);
        p.back();
        // Opened with a stale maximum of 300: the screen allows up to it, the server only what it holds.
        p.launch(HuoQiBaoZhuanChuActivity.class, new Intent().putExtra("money", "300"));
        // 300.01 is more than the screen's maximum of 300 and is refused locally.
        p.type("zhuanchu", "300.01");
        p.tap("confirm");
        assertEquals("可转出金额不足", p.toast());
        p.type("zhuanchu", "150");
        p.tap("confirm");
        payPassword(p, PAY_PASSWORD);
        // 150 passes the screen's check, but huoqibao holds only 100, so the server refuses and
        // the holding stays at 100.
        assertTrue(p.waitFor(() -> "转出金额超过活期宝余额".equals(p.toast())));
        assertEquals(100, money("huoqibao"), 0);
    }
}
