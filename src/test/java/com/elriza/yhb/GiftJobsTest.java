package com.elriza.yhb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.elriza.app.App;
import com.elriza.myview.PullRefreshListView2;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;

/** Coupons and the new-user gift pack: the coupon tabs, using a gift on an order, its income. */
@RunWith(RobolectricTestRunner.class)
public class GiftJobsTest {

    /** Rows of the pull-to-refresh list `id`, its header left out; -1 while the list is not shown. */
    static int rows(Phone p, String id) {
        if (p.find(id) == null) return -1;
        ListView list = (ListView) ((PullRefreshListView2) p.find(id)).getRefreshableView();
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    static JsonObject gift(String phone, int type) {
        for (JsonElement g : Backend.state(phone).getAsJsonArray("gifts")) {
            if (g.getAsJsonObject().get("type").getAsInt() == type) {
                return g.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    public void couponTabs_useRateCouponOnHeldOrder_thenItsUsedRecordOpensIncome() throws Exception {
        Phone p = new Phone().boot();
        Users.loggedIn();
        int order = Backend.order(Users.PHONE, 102, 5000);
        Intent coupon = new Intent();
        coupon.putExtra("type", 1); // as PersonalFragment's coupon entry
        p.launch(CouponActivity.class, coupon);
        assertTrue(p.waitFor(() -> p.find("未使用(3)") != null && rows(p, "lv") == 3));
        assertEquals("¥10", p.text("money"));

        p.pick("lv", 2); // the rate coupon (row 0 is the list header)
        assertEquals("LiQuanShiYongActivity", p.name());
        assertTrue(p.waitFor(() -> p.find("星辰月盈30天") != null));
        p.tap("zhuijia"); // the held order is listed first
        p.tap("追加");
        assertTrue(p.waitFor(() -> "CouponActivity".equals(p.name())));
        assertEquals("使用成功", p.toast());
        assertEquals(order, gift(Users.PHONE, 2).get("fpuid").getAsInt());

        assertTrue(p.waitFor(() -> p.find("未使用(2)") != null && p.find("使用记录(1)") != null));
        p.pick("couponVp", 1);
        ViewPager pager = (ViewPager) p.find("couponVp");
        ListView used = (ListView) ((PullRefreshListView2) ((FragmentPagerAdapter) pager.getAdapter()).getItem(1)
                .getView().findViewById(R.id.lv)).getRefreshableView();
        assertEquals(1, used.getCount() - used.getHeaderViewsCount()); // the used rate coupon
        // position 1: the real pull-to-refresh list puts its header at 0, and the fragment counts it
        used.performItemClick(used.getAdapter().getView(used.getHeaderViewsCount(), null, used), 1, 1);
        p.settle();
        assertEquals("LQSYActivity", p.name());
        assertTrue(p.waitFor(() -> "5000".equals(p.text("buyMoney"))));
        assertEquals("星辰月盈30天", p.text("proName"));
    }

    @Test
    public void giftProducts_redPacketNeedsItsMinimum_buyOpensProductWithTheGift() throws Exception {
        Phone p = new Phone().boot();
        Users.loggedIn();
        Backend.order(Users.PHONE, 102, 500);
        p.launch(CouponActivity.class, new Intent().putExtra("type", 1));
        assertTrue(p.waitFor(() -> rows(p, "lv") == 3));
        p.pick("lv", 1); // the 10 yuan red packet, for investments of 1000 and more
        assertTrue(p.waitFor(() -> p.find("星辰月盈30天") != null));
        assertEquals(3, rows(p, "lv")); // the held order, then the two other products on sale

        p.tap("zhuijia"); // adding it to the 500 yuan order: refused before any request
        assertEquals("必须投资满1000元才能追加", p.toast());
        assertEquals(0, gift(Users.PHONE, 1).get("state").getAsInt());

        p.tap("liji");
        assertEquals("ProductDetailsActivity", p.name());
        Intent buy = p.top().getIntent();
        assertEquals(102, buy.getIntExtra("FPid", 0));
        assertEquals(gift(Users.PHONE, 1).get("id").getAsInt(), buy.getIntExtra("actId", 0));
        assertEquals(1000, buy.getIntExtra("rule", 0));
        p.back();
        Backend.order(Users.PHONE, 101, 500); // sold out, listed first: the next row drawn on its view is buyable
        p.pull("lv", false);
        assertTrue(p.waitFor(() -> rows(p, "lv") == 4));
        ListView lv = (ListView) ((PullRefreshListView2) p.find("lv")).getRefreshableView();
        int h = lv.getHeaderViewsCount();
        assertTrue(lv.getAdapter().getView(h + 1, lv.getAdapter().getView(h, null, lv), lv)
                .findViewById(R.id.liji).isEnabled());
    }

    @Test
    public void giftPack_beforeLoginOffersLogin_afterLoginShareUnlocksThenUseAccrues() throws Exception {
        Phone p = new Phone().boot();
        App.isLogin = false;
        p.launch(NewLiActivity.class, null);
        assertTrue(p.waitFor(() -> rows(p, "lv") == 3));
        assertNotNull(p.find("+1.0%")); // the rate coupon's own layout
        p.tap("share");
        assertEquals("LoginActivity", p.name());
        p.back();

        Users.loggedIn();
        App.isLogin = true; // as HomeFragment sets it from the stored login
        p.launch(NewLiActivity.class, null);
        assertTrue(p.waitFor(() -> "立即分享".equals(p.text("share")))); // a new user shares a gift to open it
        p.tap("share");
        assertTrue(p.waitFor(() -> p.find("分享到朋友圈") != null));
        p.tap("分享到朋友圈");
        assertTrue(p.waitFor(() -> "分享成功".equals(p.toast())));
        assertTrue(gift(Users.PHONE, 1).get("shared").getAsBoolean());

        p.back();
        int order = Backend.order(Users.PHONE, 102, 2000);
        p.launch(NewLiActivity.class, null);
        assertTrue(p.waitFor(() -> "立即使用".equals(p.text("share"))));
        p.tap("share");
        assertEquals("LiQuanShiYongActivity", p.name());
        assertTrue(p.waitFor(() -> p.find("星辰月盈30天") != null));
        p.tap("zhuijia");
        p.tap("追加");
        assertTrue(p.waitFor(() -> "NewLiActivity".equals(p.name()) && "已使用".equals(p.text("share"))));
        assertEquals(order, gift(Users.PHONE, 1).get("fpuid").getAsInt());
        assertEquals(10.0, Backend.state(Users.PHONE).get("balance").getAsDouble(), 0.001);
        ListView lv = (ListView) ((PullRefreshListView2) p.find("lv")).getRefreshableView();
        int h = lv.getHeaderViewsCount(); // the used gift's button, drawn on a usable row's view, opens nothing
        lv.getAdapter().getView(h, lv.getAdapter().getView(h + 1, null, lv), lv)
                .findViewById(R.id.share).performClick();
        p.settle();
        assertEquals("NewLiActivity", p.name());
    }

    @Test
    public void giftIncome_pagesTwentyDaysAtATime_redPacketsHaveNone() throws Exception {
        Phone p = new Phone().boot();
        Users.loggedIn();
        int order = Backend.order(Users.PHONE, 103, 36500);
        Backend.useGift(Users.PHONE, 2, order); // +1%: 1 yuan a day
        Backend.useGift(Users.PHONE, 1, order);
        Backend.age(Users.PHONE, 25);
        int rate = gift(Users.PHONE, 2).get("id").getAsInt();
        // as CouponTwoFragment opens a used record
        p.launch(LQSYActivity.class, new Intent().putExtra("type", 2).putExtra("fpuid", order).putExtra("sendId", rate));
        assertTrue(p.waitFor(() -> rows(p, "lv") == 20));
        assertEquals("1.00", p.text("money"));
        p.pull("lv", true);
        assertTrue(p.waitFor(() -> rows(p, "lv") == 25));
        p.pull("lv", true);
        assertTrue(p.waitFor(() -> "没有数据了".equals(p.toast())));
        assertEquals(25, rows(p, "lv"));
        p.pull("lv", false); // a pull-down starts again from the first page
        assertTrue(p.waitFor(() -> rows(p, "lv") == 20));
        p.back();

        p.launch(LQSYActivity.class, new Intent().putExtra("type", 1).putExtra("fpuid", order)
                .putExtra("sendId", gift(Users.PHONE, 1).get("id").getAsInt()));
        assertTrue(p.waitFor(() -> "红包是无法查看收益明细的哦".equals(p.toast())));
        assertEquals(0, rows(p, "lv"));
        assertNotNull(p.find("proName"));
    }
}
