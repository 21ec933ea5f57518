/*
 * Robolectric tests drive the dealer screens on a simulated Phone against the test Backend. Each
 * test boots its own Phone and logs the user in. It then seeds the backend with orders, levels,
 * sub-merchants or deals, and launches an activity with the extras its entry point would pass. It
 * taps, types and pulls on views found by id or text, using waitFor wherever a server reply must
 * arrive first. Outcomes are checked on screen (cells, texts, toasts, top activity name) and in
 * Backend.state. The helpers reach through PullToRefreshListView to its inner ListView and skip
 * the header, so cell and row indices count data rows only, while tapin positions still include
 * the header.
 */
package com.elriza.yhb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;

/** Dealer levels, sub-merchants, profit shares and their withdrawal. */
@RunWith(RobolectricTestRunner.class)
public class DealerJobsTest {

    /**
     * The id must name a PullToRefreshListView, or the cast throws. getRefreshableView returns the
     * wrapped ListView, which holds the adapter and the header count.
     */
    private static ListView list(Phone p, String id) {
        return ((PullToRefreshListView) p.find(id)).getRefreshableView();
    }

    private static int rows(Phone p, String id) {
        ListView lv = list(p, id);
        // With a header added, the adapter returned by getAdapter counts header views too, so
        // subtracting them leaves data rows. Footers are not subtracted and would be counted.
        return lv.getAdapter().getCount() - lv.getHeaderViewsCount();
    }

    /** The text of view `id` in row i of the list. */
    private static String cell(Phone p, String list, int i, String id) {
        // The string id is turned into a resource id through the top activity's resources and
        // package. For an unknown name getIdentifier returns 0, findViewById then finds nothing,
        // and getText throws a NullPointerException.
        return ((TextView) row(p, list, i).findViewById(p.top().getResources().getIdentifier(id, "id", p.top().getPackageName()))).getText().toString();
    }

    /** Data row i (after the list's header row). */
    private static View row(Phone p, String id, int i) {
        ListView lv = list(p, id);
        // A null convertView makes the adapter inflate a fresh row that is never attached to the
        // list; it is built only to read its texts. The index is shifted past the header, so i = 0
        // is the first tier or merchant.
        return lv.getAdapter().getView(i + lv.getHeaderViewsCount(), null, lv);
    }

    /** Opens DealerActivity with the extras the personal tab's dealer entry passes. */
    private static void openDealer(Phone p, String money, int level) throws Exception {
        Intent i = new Intent();
        i.putExtra("money", money);
        i.putExtra("level", level);
        i.putExtra("resume", "账户安全由银行和保理公司共同保障");
        p.launch(DealerActivity.class, i);
        // The three data rows are the tiers in the order 一级, 二级, 星级, and they load asynchronously,
        // so every test waits for all three before touching them.
        assertTrue(p.waitFor(() -> rows(p, "dealerLv") == 3));
    }

    /** Opens ContactManageActivity with the extras the personal tab's contact entry passes. */
    private static void openContact(Phone p, String userId, int level) {
        Intent i = new Intent();
        i.putExtra("phone", Users.PHONE);
        i.putExtra("userId", userId);
        i.putExtra("true", "张三");
        i.putExtra("level", level);
        i.putExtra("sumMoney", "0");
        p.launch(ContactManageActivity.class, i);
    }

    @Test
    public void dealerLevelsMarkTheUsersOwn() throws Exception {
        final Phone p = new Phone().boot();
        Users.loggedIn();
        // Level 2 is the 二级 tier, which is data row 1. That row's button reads 已申请 and is
        // disabled, while the 一级 row above it stays enabled.
        openDealer(p, "200000.00", 2);
        assertEquals("一级理财师", cell(p, "dealerLv", 0, "name"));
        assertEquals("在投金额满100万元", cell(p, "dealerLv", 0, "resume"));
        View own = row(p, "dealerLv", 1).findViewById(R.id.btShenQing);
        assertEquals("已申请", ((TextView) own).getText().toString());
        assertFalse(own.isEnabled());
        assertTrue(row(p, "dealerLv", 0).findViewById(R.id.btShenQing).isEnabled());

        // tapin counts the header row, so position 1 is data row 0 (一级). Since 200000 is below
        // 100万, the screen refuses locally with a toast and stays on DealerActivity.
        p.tapin("dealerLv", 1, "btShenQing");
        assertEquals("需先投资满100万，才能申请一级理财师。", p.toast());
        assertEquals("DealerActivity", p.name());
    }

    @Test
    public void applyForLevel() throws Exception {
        final Phone p = new Phone().boot();
        Users.loggedIn();
        // Product 102 is the 30-day product (星辰月盈30天). This 60000 order is what the server later
        // counts as invested money.
        Backend.order(Users.PHONE, 102, 60000);
        openDealer(p, "60000.00", 0);
        p.tapin("dealerLv", 2, "btShenQing"); // 二级 needs 10万
        assertEquals("需先投资满10万，才能申请二级理财师。", p.toast());

        // Position 3 is the 星级 row, which needs 5万. 60000 passes the local check, so the
        // application screen opens.
        p.tapin("dealerLv", 3, "btShenQing");
        p.settle();
        assertEquals("ShenQingJXActivity", p.name());
        assertEquals("星级理财师", p.text("jxs"));
        assertEquals("在投金额满5万元", p.text("shenqingzige"));
        p.tap("txt_shenqing");
        assertTrue(p.waitFor(() -> p.name().equals("ZhiFuResultActivity")));
        assertTrue(p.find("恭喜您，申请提交成功！") != null);
        // Submitting moves the stored level to 3, the star tier. Tier numbers rise as tiers fall:
        // 1 is the highest and 3 the lowest.
        assertEquals(3, Backend.state(Users.PHONE).get("level").getAsInt());
    }

    /** The server's rules for an application: tier 1 is the highest, and the money really invested counts. */
    @Test
    public void applicationsTheServerRefuses() throws Exception {
        final Phone p = new Phone().boot();
        Users.loggedIn();
        Backend.order(Users.PHONE, 102, 200000);
        Backend.level(Users.PHONE, 2);
        openDealer(p, "200000.00", 2);
        p.tapin("dealerLv", 3, "btShenQing"); // star tier, below the user's
        p.settle();
        p.tap("txt_shenqing");
        // The server refuses level 3 for a user already at level 2, because 2 is the higher tier.
        // The user stays on the application screen and can retry.
        assertTrue(p.waitFor(() -> "您已是该等级或更高等级".equals(p.toast())));
        assertEquals("ShenQingJXActivity", p.name());

        Backend.level(Users.PHONE, 0);
        // After 31 days the 30-day order has ended, so the server sees 0 invested. It refuses even
        // though the screen still shows 200000, and the level stays 0.
        Backend.age(Users.PHONE, 31); // the order has ended: the screen's figure is out of date
        p.tap("txt_shenqing");
        assertTrue(p.waitFor(() -> "在投金额需达到50000元才能申请".equals(p.toast())));
        assertEquals(0, Backend.state(Users.PHONE).get("level").getAsInt());
    }

    @Test
    public void profitSummary() throws Exception {
        final Phone p = new Phone().boot();
        String userId = Users.loggedIn();
        Backend.level(Users.PHONE, 3); // 0.5% of the friends' purchases
        Backend.subMerchant(Users.PHONE, "13900000001", "李四", 10000, 0);
        Backend.subMerchant(Users.PHONE, "13900000002", "王五", 20000, 3);
        openContact(p, userId, 3);
        // 0.5% of 10000 + 20000 gives a total of 150.00, all of it withdrawable.
        assertTrue(p.waitFor(() -> "150.00".equals(p.text("zongjine"))));
        // 50.00 is 李四's share alone (0.5% of 10000). His record has last argument 0, which is the
        // same value as the one profitRecordsFilteredByDay finds under today's date.
        assertEquals("50.00", p.text("fenrunshouyi"));
        assertEquals("150.00", p.text("ketixian"));
        assertEquals(Users.PHONE, p.text("yaoqingma"));
    }

    @Test
    public void subMerchantsFilteredByAccount() throws Exception {
        final Phone p = new Phone().boot();
        String userId = Users.loggedIn();
        Backend.level(Users.PHONE, 3);
        Backend.subMerchant(Users.PHONE, "13900000001", "李四", 10000, 0);
        Backend.subMerchant(Users.PHONE, "13900000002", "王五", 20000, 0);
        Backend.level("13900000002", 2);
        openContact(p, userId, 3);
        p.tap("ziSH");
        assertEquals("ZiShangHuActivity", p.name());
        assertTrue(p.waitFor(() -> rows(p, "lv") == 2));

        // "0002" matches only 13900000002, so one row remains. "188" below matches neither
        // account, which empties the list and shows 查无此人.
        p.type("shanghuAccount", "0002");
        p.tap("search");
        assertTrue(p.waitFor(() -> rows(p, "lv") == 1));
        assertEquals("王五", cell(p, "lv", 0, "name"));
        assertEquals("二级理财师", cell(p, "lv", 0, "level"));
        assertEquals("13900000002", cell(p, "lv", 0, "userAccount"));

        p.type("shanghuAccount", "188");
        p.tap("search");
        assertTrue(p.waitFor(() -> rows(p, "lv") == 0));
        assertEquals("查无此人", p.toast());
    }

    /** 20 a page; pulling up adds the next page; an empty page keeps the rows and says so. */
    @Test
    public void subMerchantsPaged() throws Exception {
        final Phone p = new Phone().boot();
        Users.loggedIn();
        Backend.level(Users.PHONE, 1);
        // No extras are passed, and with no sub-merchants yet the first load answers with the
        // empty toast.
        p.launch(ZiShangHuActivity.class, null);
        assertTrue(p.waitFor(() -> "您还没有子商户，快快去添加获取更多收益吧~".equals(p.toast())));
        // n = 10..34 adds 25 merchants, 13900000010 to 13900000034, after the screen has already
        // loaded.
        for (int n = 10; n < 35; n++) {
            Backend.subMerchant(Users.PHONE, "139000000" + n, "商户" + n, 1000, 0);
        }
        // A pull-down reloads page 1, which holds 20 rows. The pull-up then appends page 2 with
        // the remaining 5, making 25. Row 24 is 商户34, so rows keep insertion order.
        p.pull("lv", false);
        assertTrue(p.waitFor(() -> rows(p, "lv") == 20));
        p.pull("lv", true);
        assertTrue(p.waitFor(() -> rows(p, "lv") == 25));
        assertEquals("商户34", cell(p, "lv", 24, "name"));
        // The third page is empty: it only toasts 没有数据了, and the 25 loaded rows stay.
        p.pull("lv", true);
        assertTrue(p.waitFor(() -> "没有数据了".equals(p.toast())));
        assertEquals(25, rows(p, "lv"));
    }

    @Test
    public void addSubMerchant() throws Exception {
        final Phone p = new Phone().boot();
        String userId = Users.loggedIn();
        Backend.level(Users.PHONE, 3);
        openContact(p, userId, 3);
        p.tap("addZi");
        assertEquals("AddZiShangActivity", p.name());
        p.type("edt_zshName", "13900001111");
        p.tap("btn_sendSms");
        assertTrue(p.waitFor(() -> "发送成功，请向子商户询问验证码".equals(p.toast())));
        String code = Backend.sms("13900001111");
        p.type("edt_zshPswd", "abc123");
        p.type("edt_name", "李四");
        p.type("edt_cardId", "110101199001011235");
        // The chosen code always differs from the real one: 222222 if the real code is 111111,
        // otherwise 111111. This makes the server's 验证码错误 reply certain.
        p.type("edt_sms", code.equals("111111") ? "222222" : "111111");
        p.tap("add");
        assertTrue(p.waitFor(() -> "验证码错误".equals(p.toast())));

        p.type("edt_sms", code);
        p.tap("add");
        assertTrue(p.waitFor(() -> p.name().equals("ZhiFuResultActivity")));
        assertTrue(p.find("恭喜您，子商户添加成功！") != null);
        // The new account records the inviting dealer's userId as its invitorId.
        assertEquals(Integer.parseInt(userId), Backend.state("13900001111").get("invitorId").getAsInt());
        assertEquals("李四", Backend.state("13900001111").get("trueName").getAsString());
    }

    /** Sort 2 (first): end date, latest first; the amount tab: largest first, a second tap turns it. */
    @Test
    public void subMerchantProductsSortedByDateOrAmount() throws Exception {
        final Phone p = new Phone().boot();
        Users.loggedIn();
        Backend.level(Users.PHONE, 2);
        Backend.subMerchant(Users.PHONE, "13900000001", "李四", 10000, 20);
        Backend.subMerchant(Users.PHONE, "13900000002", "王五", 50000, 5);
        Backend.subMerchant(Users.PHONE, "13900000003", "赵六", 30000, 0);
        p.launch(FenRunDetailActivity.class, null);
        p.tap("txt_jjdq");
        assertEquals("ZiShangHuOutActivity", p.name());
        assertTrue(p.waitFor(() -> rows(p, "lv_dataList") == 3));
        // The total is 10000 + 50000 + 30000 = 90000.
        assertEquals("90000", p.text("txt_money"));
        // The default sort is by end date, latest first. Purchases with last arguments 0, 5 and 20
        // give the order 赵六, 王五, 李四.
        assertEquals("赵六", cell(p, "lv_dataList", 0, "txt_name"));
        assertEquals("李四", cell(p, "lv_dataList", 2, "txt_name"));

        p.tap("btn_jine");
        // The first tap on the amount tab sorts largest first, which puts 王五's 50000 on top. His
        // phone shows only its first three and last four digits.
        assertTrue(p.waitFor(() -> "王五".equals(cell(p, "lv_dataList", 0, "txt_name"))));
        assertEquals("50000", cell(p, "lv_dataList", 0, "txt_money"));
        assertEquals("139****0002", cell(p, "lv_dataList", 0, "txt_phone"));
        p.tap("btn_jine");
        // A second tap reverses the order, so the smallest, 李四's 10000, comes first. btn_riqi then
        // restores the date order.
        assertTrue(p.waitFor(() -> "李四".equals(cell(p, "lv_dataList", 0, "txt_name"))));
        p.tap("btn_riqi");
        assertTrue(p.waitFor(() -> "赵六".equals(cell(p, "lv_dataList", 0, "txt_name"))));
    }

    @Test
    public void profitRecordsFilteredByDay() throws Exception {
        final Phone p = new Phone().boot();
        Users.loggedIn();
        Backend.level(Users.PHONE, 3);
        Backend.subMerchant(Users.PHONE, "13900000001", "李四", 10000, 3);
        Backend.subMerchant(Users.PHONE, "13900000002", "王五", 20000, 0);
        p.launch(FenRunDetailActivity.class, null);
        assertTrue(p.waitFor(() -> rows(p, "lv") == 2));
        assertEquals("139****0002", cell(p, "lv", 0, "shanghu"));
        // Row 0 is 王五's 0.5% of 20000. His record has last argument 0 and is the one dated today.
        assertEquals("100.00", cell(p, "lv", 0, "money"));

        p.tap("date");
        // Confirming the picker without changing it selects today, so search keeps only today's
        // record.
        p.tap("确定"); // the picker opens on today
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertEquals(today, p.text("date"));
        p.tap("search");
        assertTrue(p.waitFor(() -> rows(p, "lv") == 1));
        assertEquals(today, cell(p, "lv", 0, "time"));
        assertEquals("100.00", cell(p, "lv", 0, "money"));
    }

    @Test
    public void withdrawProfit() throws Exception {
        final Phone p = new Phone().boot();
        String userId = Users.loggedIn();
        Backend.wallet(Users.PHONE, 0, "123456", "中国工商银行");
        Backend.level(Users.PHONE, 3);
        Backend.subMerchant(Users.PHONE, "13900000001", "李四", 30000, 0);
        openContact(p, userId, 3);
        p.tap("fenrunTi");
        assertEquals("FenRunTiXianActivity", p.name());
        // The balance 150 is 0.5% of the one 30000 purchase, shown without decimals.
        assertTrue(p.waitFor(() -> "150".equals(p.text("yue")) && p.text("date").contains("T+1")));
        p.type("etShen", "5");
        p.tap("jieSuan");
        // 5 is below the 10 yuan minimum. A lone "." is refused by the same button with a
        // different message.
        assertEquals("起提金额至少为10元", p.toast());
        p.type("etShen", "."); // a lone decimal point is refused, not parsed
        p.tap("jieSuan");
        assertEquals("请输入正确金额", p.toast());

        p.type("etShen", "100");
        // For 100, textView10 shows 99.99元.
        assertEquals("99.99元", p.text("textView10"));
        p.tap("jieSuan");
        p.tap("继续提现");
        assertTrue(p.waitFor(() -> p.name().equals("ZhiFuResultActivity")));
        // Withdrawing 100 of the 150 leaves 50 of profit and records a deal of kind "profit" first
        // in the deal list.
        assertEquals(50, Backend.state(Users.PHONE).get("profit").getAsDouble(), 0.001);
        assertEquals("profit", Backend.state(Users.PHONE).getAsJsonArray("deals").get(0).getAsJsonObject().get("kind").getAsString());
    }

    /** All records, then one state; money shows whole yuan, or two decimals when it has cents. */
    @Test
    public void withdrawalRecordsByState() throws Exception {
        final Phone p = new Phone().boot();
        Users.loggedIn();
        Backend.deal(Users.PHONE, "profit", 12.5, 3);
        Backend.deal(Users.PHONE, "profit", 100, 1);
        Backend.deal(Users.PHONE, "withdraw", 80, 1);
        p.launch(FenRunTiXianActivity.class, null);
        p.tap("mingxi");
        assertEquals("TiXianMingXiActivity", p.name());
        // Only the two "profit" deals are listed; the "withdraw" deal is not shown. The later deal
        // is row 0.
        assertTrue(p.waitFor(() -> rows(p, "lv") == 2));
        assertEquals("100", cell(p, "lv", 0, "money"));
        // The whole amount 100 shows as "100", while 12.5 shows as "12.50".
        assertEquals("0.10", cell(p, "lv", 0, "payFee"));
        assertEquals("待结算", cell(p, "lv", 0, "state"));
        assertEquals("12.50", cell(p, "lv", 1, "money"));
        assertEquals("已结算", cell(p, "lv", 1, "state"));

        p.tap("yijiesuan");
        // The 已结算 filter keeps only the 12.50 deal. The daizhifu filter matches none of the rows
        // and toasts 暂无相关数据.
        assertTrue(p.waitFor(() -> rows(p, "lv") == 1));
        assertEquals("12.50", cell(p, "lv", 0, "money"));
        p.tap("daizhifu");
        assertTrue(p.waitFor(() -> rows(p, "lv") == 0));
        assertEquals("暂无相关数据", p.toast());
    }

    @Test
    public void transferOutApplications() throws Exception {
        final Phone p = new Phone().boot();
        String userId = Users.loggedIn();
        int order = Backend.order(Users.PHONE, 102, 10000);
        FormBody body = new FormBody.Builder().add("userId", userId).add("fpid", String.valueOf(order))
                .add("userGetMoney", "2000").build();
        // The roll-out of 2000 from the 10000 order is posted straight to the server, so the
        // application exists before the screen loads. execute is synchronous, and close releases
        // the response.
        new OkHttpClient().newCall(new Request.Builder().url(p.server + "/app2/acmain/rollOut.do").post(body).build())
                .execute().close();
        Intent i = new Intent();
        i.putExtra("userId", userId);
        p.launch(ZhuanChuShenQingActivity.class, i);
        assertTrue(p.waitFor(() -> rows(p, "lv") == 1));
        assertEquals("星辰月盈30天", cell(p, "lv", 0, "proName"));
        assertEquals("10000", cell(p, "lv", 0, "buyMoney"));
        assertEquals("2000", cell(p, "lv", 0, "tixianMoney"));
        assertEquals("待审核", cell(p, "lv", 0, "shenqingState"));
    }
}
