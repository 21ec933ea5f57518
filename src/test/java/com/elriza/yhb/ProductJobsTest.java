/*
 * Covers products on a simulated phone against a local test server: buying with coupons and the
 * pay password, details, redeem codes, pre-purchase checks, paged records, earnings and roll-outs.
 * Most tests start from investor, which logs the shared user in, gives it a wallet and sets
 * App.isLogin. They then place purchases straight on the server with buy and move the backend
 * clock with Backend.age, so holdings accrue interest or end. Results are checked both on screen
 * and in the user's JSON state on the backend, read through me, so each balance can be traced to
 * the amounts typed.
 */
package com.elriza.yhb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.elriza.app.App;
import com.elriza.utils.AesUtils;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import backend.Backend;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;

/** Products, buying, my investments and earnings. */
@RunWith(RobolectricTestRunner.class)
public class ProductJobsTest {

    /** A logged-in user (the gesture login sets App.isLogin) with a balance, pay password 123456 and a card. */
    private static Phone investor(double balance) throws Exception {
        Phone p = new Phone().boot();
        Users.loggedIn();
        Backend.wallet(Users.PHONE, balance, "123456", "中国工商银行");
        App.isLogin = true;
        return p;
    }

    private static JsonObject me() {
        // Called anew after each step rather than kept, so every check reads the server's record
        // of balance, orders and gifts at that moment.
        return Backend.state(Users.PHONE);
    }

    /** A purchase posted straight to the server, as the buy screen's last call posts it; returns the order id. */
    private static String buy(Phone p, int fpid, int money, String raiseId) throws Exception {
        // Form-encoded by hand; raiseId carries a rate coupon's id, and the tests pass an empty
        // string when no coupon is used.
        String form = "userId=" + me().get("id").getAsString() + "&fPid=" + fpid + "&buyMoney=" + money
                + "&raiseId=" + raiseId;
        HttpURLConnection c = (HttpURLConnection) new URL(p.server + "/app2/acmain/toBuyProduct.do").openConnection();
        c.setDoOutput(true);
        // Writing a body with output enabled makes HttpURLConnection send a POST. The reply is
        // Base64 text of AES-encrypted JSON.
        c.getOutputStream().write(form.getBytes("UTF-8"));
        // The \A delimiter matches only the start of input, so next() returns the whole reply at
        // once.
        String body = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        // The returned order id lets a test open a roll-out for that exact holding.
        return new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(body))).getJSONObject("result").getString("fpuid");
    }

    /** ProductDetailsActivity opened with the extras the product lists pass. */
    private static void openProduct(Phone p, int fpid, String name) throws Exception {
        p.launch(ProductDetailsActivity.class, new Intent().putExtra("FPid", fpid).putExtra("actId", 0)
                .putExtra("actMon", 0.0).putExtra("day", 0).putExtra("type", 0).putExtra("rule", 0)
                .putExtra("proName", name));
        // The conditions field qtj stays empty until the product reply is shown, so a non-empty
        // value marks the screen as loaded.
        assertTrue(p.waitFor(() -> !"".equals(p.text("qtj"))));
    }

    private static void typePassword(Phone p, String digits) {
        for (char c : digits.toCharArray()) {
            p.tap(String.valueOf(c));
        }
    }

    private static int rows(Phone p, String list) {
        if (p.find(list) == null) return -1; // not shown before the first reply
        ListView l = (ListView) ((PullToRefreshBase<?>) p.find(list)).getRefreshableView();
        return l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
    }

    private static void pull(Phone p, String list, boolean fromEnd) {
        p.pull(list, fromEnd);
        // settle runs the work the pull queued, so the next check sees the load it started.
        p.settle();
    }

    @Test
    public void buyFromAllProductsWithRedPacketAndPayPassword() throws Exception {
        final Phone p = investor(20000);
        p.launch(AllProductActivity.class, new Intent().putExtra("source", "0")); // as CouponActivity opens it
        assertTrue(p.waitFor(() -> p.find("星辰月盈30天") != null));
        p.pick("productLv", 1);
        assertEquals("ProductDetailsActivity", p.name());
        // The detail screen shows the 8% yearly rate used in the calculator and earnings figures
        // below.
        assertTrue(p.waitFor(() -> "8.00%".equals(p.text("rate"))));
        p.tap("txt_qianggou");
        // The buy screen is ready once it shows the 20000 balance that investor set.
        assertTrue(p.waitFor(() -> p.name().equals("NewBuyDetailActivity") && "20000".equals(p.text("userBalance"))));
        p.type("money", "1000");
        p.tap("coupon");
        assertEquals("Coupon2Activity", p.name());
        p.pick("expanList", 1); // the rate coupon: refused by the server (balance spent meanwhile), then removed
        p.tap("txt_shiyong");
        // The balance drops to 500 after the coupon is chosen, so the server refuses the 1000
        // purchase. It is put back at 20000 before the red-packet attempt.
        Backend.wallet(Users.PHONE, 500, "123456", "中国工商银行");
        p.tap("txt_qianggou");
        assertTrue(p.waitFor(() -> p.find("请输入支付密码") != null));
        typePassword(p, "123456");
        assertTrue(p.waitFor(() -> p.find("账户余额不足，请先充值") != null));
        // The refusal appears inside the keypad dialog. Closing the dialog and tapping clean drops
        // the chosen coupon.
        p.tap("×");
        p.tap("clean");
        Backend.wallet(Users.PHONE, 20000, "123456", "中国工商银行");
        p.tap("coupon");
        p.pick("expanList", 6); // the red packet group's only row
        p.pick("expanList", 6); // tapped again it is deselected: 使用 then keeps the picker open
        p.tap("txt_shiyong");
        assertEquals("Coupon2Activity", p.name());
        p.pick("expanList", 6);
        p.tap("txt_shiyong");
        assertEquals("新手红包", p.text("qName"));
        p.tap("txt_qianggou");
        assertTrue(p.waitFor(() -> p.find("请输入支付密码") != null));
        // A wrong password keeps the keypad open with an error; the right one completes the
        // purchase.
        typePassword(p, "111111");
        assertTrue(p.waitFor(() -> p.find("密码输入错误") != null));
        typePassword(p, "123456");
        assertTrue(p.waitFor(() -> p.name().equals("ZhiFuResultActivity")));
        assertEquals("恭喜您，购买成功！", p.text("title"));
        // Worked: 20000 - 1000 + 10 = 19010.
        assertEquals(19010.0, me().get("balance").getAsDouble(), 0.001); // the 10 yuan red packet pays part
        // The only order so far records the full 1000, with the 10-yuan packet kept apart as
        // redMoney.
        JsonObject order = me().getAsJsonArray("orders").get(0).getAsJsonObject();
        assertEquals(1000.0, order.get("money").getAsDouble(), 0.001);
        assertEquals(10.0, order.get("redMoney").getAsDouble(), 0.001);
        assertEquals(0.0, order.get("raiseRate").getAsDouble(), 0.001); // the removed rate coupon is not sent
        Backend.age(Users.PHONE, 31); // the rate coupon and the trial money have expired: none offered
        p.launch(NewBuyDetailActivity.class, new Intent().putExtra("FPid", 102));
        assertTrue(p.waitFor(() -> "暂无可用优惠券".equals(p.text("number"))));
    }

    @Test
    public void productDetailsCalculatorIntroSafetyAndPurchaseRecords() throws Exception {
        final Phone p = investor(5000);
        // A 300 purchase is placed first, so the purchase records list has a row to show.
        buy(p, 102, 300, "");
        openProduct(p, 102, "星辰月盈30天");
        p.tap("calculator");
        p.type("inputMoney", "10000");
        assertEquals("65.75元", p.text("shouyi")); // 10000 x 8% / 365 x 30 days
        p.type("inputMoney", "."); // a lone point counts as nothing
        assertEquals("0.00元", p.text("shouyi"));
        p.back();
        p.tap("proResume");
        assertEquals("ProResumeActivity", p.name());
        assertEquals("30天", p.text("day"));
        p.back();
        p.tap("baozhang");
        p.tap("txt_xieyi");
        assertEquals("OfficialWebActivity", p.name());
        p.back();
        // Two backs: out of the web page, then out of the safety screen, back to the details.
        p.back();
        p.tap("jilv");
        assertEquals("GouMaiJiLuActivity", p.name());
        assertTrue(p.waitFor(() -> p.find("138****8000") != null));
        // The record row shows the buyer's phone masked and the amount bought.
        assertEquals("300", p.text("buyMoney"));
    }

    @Test
    public void redeemCodeOpensBuyingOfCodeOnlyProduct() throws Exception {
        final Phone p = investor(5000);
        openProduct(p, 104, "星辰年丰365天(兑换码专享)");
        p.tap("txt_qianggou");
        // An empty code is refused by toast before any request is made; a wrong code is refused by
        // the server, also by toast.
        p.tap("confirm");
        assertEquals("请先输入兑换码", p.toast());
        p.type("code", "WRONG1");
        p.tap("confirm");
        assertTrue(p.waitFor(() -> "兑换码无效".equals(p.toast())));
        p.tap("txt_qianggou");
        p.type("code", "XC2024A");
        p.tap("confirm");
        assertTrue(p.waitFor(() -> p.name().equals("NewBuyDetailActivity")));
        assertEquals("1000", p.text("money")); // the product's least amount
        assertEquals("星辰年丰365天(兑换码专享)", p.text("name"));
    }

    @Test
    public void buyingSendsToLoginOrCardBindingAndKeepsNewUserAndAmountRules() throws Exception {
        final Phone p = new Phone().boot();
        // Logged out, the buy button offers login instead of the buy screen.
        App.isLogin = false;
        openProduct(p, 102, "星辰月盈30天");
        p.tap("txt_qianggou"); // logged out
        p.tap("立即登录");
        assertEquals("LoginActivity", p.name());

        Users.loggedIn(); // logged in, no card, no pay password
        App.isLogin = true;
        openProduct(p, 102, "星辰月盈30天");
        p.tap("txt_qianggou");
        assertTrue(p.waitFor(() -> p.find("立即绑卡") != null));
        p.tap("立即绑卡");
        assertEquals("AddBankActivity", p.name());

        // The user now has a card but an empty pay password and a balance of 500, so the amount
        // checks run on the buy screen before any password is asked for.
        Backend.wallet(Users.PHONE, 500, "", "中国工商银行");
        openProduct(p, 102, "星辰月盈30天");
        p.tap("txt_qianggou");
        assertTrue(p.waitFor(() -> p.name().equals("NewBuyDetailActivity") && "500".equals(p.text("userBalance"))));
        p.type("money", "250");
        p.tap("txt_qianggou");
        // 250 fails the step of 100 and 600 exceeds the 500 balance. 500 passes both checks, and
        // only then is the missing pay password reported.
        assertEquals("投资金额必须为100的整数倍", p.toast());
        p.type("money", "600");
        p.tap("txt_qianggou");
        assertEquals("您的账户余额不足", p.toast());
        p.type("money", "500");
        p.tap("txt_qianggou");
        assertTrue(p.waitFor(() -> p.find("立即设置") != null));
        p.tap("立即设置");
        assertEquals("SheZhiZhiFuMiMaActivity", p.name());

        Backend.wallet(Users.PHONE, 500, "123456", "中国工商银行");
        buy(p, 102, 100, "");
        openProduct(p, 101, "新手专享15天"); // new users only, and this user has bought before
        p.tap("txt_qianggou");
        // The new-user rule sees the 100 purchase placed just above.
        assertTrue(p.waitFor(() -> "该产品只特供给新手用户哟~".equals(p.toast())));
    }

    @Test
    public void purchaseRecordsPageTwentyAtATime() throws Exception {
        final Phone p = investor(10000);
        // Twenty-five purchases of 100 out of 10000: one full page of 20 and a second page of 5.
        for (int i = 0; i < 25; i++) {
            buy(p, 102, 100, "");
        }
        p.launch(GouMaiJiLuActivity.class, new Intent().putExtra("fpid", "102"));
        assertTrue(p.waitFor(() -> rows(p, "lv") == 20));
        pull(p, "lv", true);
        assertTrue(p.waitFor(() -> rows(p, "lv") == 25));
        pull(p, "lv", true);
        // A pull past the last page reports the end by toast and keeps all 25 rows; a pull from
        // the start reloads page one only.
        assertTrue(p.waitFor(() -> "没有数据了".equals(p.toast())));
        assertEquals(25, rows(p, "lv"));
        pull(p, "lv", false);
        assertTrue(p.waitFor(() -> rows(p, "lv") == 20));
    }

    @Test
    public void myEarningsHoldingsPieAndIncomeRecords() throws Exception {
        final Phone p = investor(5000);
        String raise = me().getAsJsonArray("gifts").get(1).getAsJsonObject().get("id").getAsString(); // 1% rate coupon
        // 2000 goes into product 103 at 9%, and 1000 into product 102 at 8% plus the 1% coupon.
        // Aging 3 days then gives three days of income.
        buy(p, 103, 2000, "");
        buy(p, 102, 1000, raise);
        Backend.age(Users.PHONE, 3);
        p.launch(MyProfitActivity.class, new Intent().putExtra("resume", "账户安全由银行和保理公司共同保障"));
        // Invested 2000 + 1000 = 3000, leaving 5000 - 3000 = 2000 as balance. Daily income is
        // 0.2466 + 0.4932 = 0.7397, shown as 0.74.
        assertTrue(p.waitFor(() -> "3000.00".equals(p.text("licaijine"))));
        assertEquals("0.74", p.text("proMoney")); // a day: 1000 x (8 + 1)% / 365 + 2000 x 9% / 365
        assertEquals("2000.00", p.text("yue"));
        p.tap("proSY");
        assertEquals("BuyProActivity", p.name());
        assertTrue(p.waitFor(() -> rows(p, "pro") == 2));
        p.tap("detail"); // the newest holding first
        assertEquals("ProductInfoActivity", p.name());
        // The newest holding is the 1000 at 9%: 1000 x 9% / 365 = 0.2466, shown as 0.25.
        assertTrue(p.waitFor(() -> "0.25元".equals(p.text("yesterday"))));
        p.tap("detail");
        assertEquals("ShouYIMingXiActivity", p.name());
        assertTrue(p.waitFor(() -> rows(p, "listView") == 3)); // three days of principal income
        // The principal income per day leaves the coupon out: 1000 x 8% / 365 = 0.219, shown as
        // 0.22. The coupon's income is on the pager's second page.
        assertEquals("0.22", p.text("money"));
        p.pick("earningVp", 1);
        assertTrue(p.waitFor(() -> p.find("加息券") != null));
    }

    @Test
    public void rollOutPartOfAHoldingWithPayPassword() throws Exception {
        final Phone p = investor(5000);
        // 2000 bought out of 5000 leaves a balance of 3000.
        buy(p, 102, 2000, "");
        p.launch(BuyProActivity.class, new Intent().putExtra("userId", me().get("id").getAsString()));
        assertTrue(p.waitFor(() -> p.find("detail") != null));
        p.tap("detail");
        p.tap("zhuanchu");
        assertEquals("ShenQingActivity", p.name());
        assertTrue(p.waitFor(() -> "1000".equals(p.text("shengyu")))); // half of the principal
        p.type("money", "1500");
        p.tap("zhuanchu");
        // 1500 exceeds the 1000 that may be rolled out.
        assertEquals("剩余可转金额不足", p.toast());
        p.type("money", "."); // a lone point is no amount
        p.tap("zhuanchu");
        assertEquals("请输入正确转出金额", p.toast());
        p.type("money", "500");
        assertEquals("20", p.text("weiyue")); // the first roll-out pays 1% of what is invested
        // Because there is a fee, a confirmation dialog comes before the keypad opens.
        p.tap("zhuanchu");
        assertTrue(p.waitFor(() -> p.find("继续转出") != null));
        p.tap("继续转出");
        assertTrue(p.waitFor(() -> p.find("请输入支付密码") != null));
        typePassword(p, "123456");
        assertTrue(p.waitFor(() -> p.find("是否前往查看") != null));
        p.tap("确定");
        assertEquals("OutRecordActivity", p.name());
        // 500 - 20 = 480 arrives while the request awaits review, so the balance becomes 3000 +
        // 480 = 3480.
        assertTrue(p.waitFor(() -> "480".equals(p.text("daozhang"))));
        assertEquals("未审核", p.text("state"));
        assertEquals(3480.0, me().get("balance").getAsDouble(), 0.001);
    }

    @Test
    public void secondRollOutPaysNoFeeAndEndedOrdersMoveToHistory() throws Exception {
        final Phone p = investor(5000);
        String fpuid = buy(p, 102, 2000, "");
        // Opened straight with the order id and a 1% break rate, without going through the
        // holdings list.
        p.launch(ShenQingActivity.class, new Intent().putExtra("fpid", fpuid).putExtra("breakrate", "0.01"));
        assertTrue(p.waitFor(() -> "1000".equals(p.text("shengyu"))));
        p.type("money", "400");
        p.tap("zhuanchu");
        assertTrue(p.waitFor(() -> p.find("继续转出") != null));
        p.tap("继续转出");
        assertTrue(p.waitFor(() -> p.find("请输入支付密码") != null));
        typePassword(p, "123456");
        assertTrue(p.waitFor(() -> p.find("是否前往查看") != null));
        p.tap("取消");
        p.launch(ShenQingActivity.class, new Intent().putExtra("fpid", fpuid).putExtra("breakrate", "0.01"));
        // After 400 was rolled out, 1000 - 400 = 600 remains available.
        assertTrue(p.waitFor(() -> "600".equals(p.text("shengyu")) && "400".equals(p.text("yiZhuan"))));
        p.type("money", "600");
        assertEquals("0.00", p.text("weiyue"));
        p.tap("zhuanchu"); // no fee: straight to the keypad
        assertTrue(p.waitFor(() -> p.find("请输入支付密码") != null));
        typePassword(p, "123456");
        assertTrue(p.waitFor(() -> p.find("是否前往查看") != null));
        // 3000 after buying, plus 400 minus the 20 fee from the first roll-out, plus the fee-free
        // 600, gives 3980.
        assertEquals(3000 + 400 - 20 + 600, me().get("balance").getAsDouble(), 0.001);

        Backend.age(Users.PHONE, 31); // the term is over: the rest and its interest come back
        p.launch(BuyProActivity.class, null);
        // With the term over no holding remains, so the holdings screen reports that none was
        // bought.
        assertTrue(p.waitFor(() -> "您还没有购买过产品哦".equals(p.toast())));
        p.tap("zhuanchu");
        assertEquals("HistoryActivity", p.name());
        assertTrue(p.waitFor(() -> "6.58".equals(p.text("sy")))); // 1000 x 8% / 365 x 30
        p.tap("detail");
        assertEquals("ProductInfo2Activity", p.name());
        assertTrue(p.waitFor(() -> "6.58元".equals(p.text("yesterday"))));
        // The remaining 1000 and its interest return: 3980 + 1000 + 6.58 = 4986.58, where 1000 x
        // 8% / 365 x 30 = 6.575 rounds to 6.58.
        assertEquals(3980 + 1000 + 6.58, me().get("balance").getAsDouble(), 0.001);
    }
}
