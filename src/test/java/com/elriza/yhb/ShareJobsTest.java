/*
 * Covers invitations and share money (分享金): the friends page, the show-off earnings page, the
 * dealer invite page, the paged invite and reward lists, and sent and received sharings. Each test
 * seeds Backend with invites, orders, dealer levels or sharings and launches one screen. It then
 * compares the shown texts with figures worked out from those seeds. rows counts only the item
 * rows of a pull-to-refresh list, while p.pick positions include the header. OWNER is a second
 * account whose sharings the test user receives.
 */
package com.elriza.yhb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import backend.Backend;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;

/** Invitations, friends, showing off earnings and sharing money (分享金). Picked list rows count the list's header row 0. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {

    /**
     * A second account that owns sharings and invites the test user, so the user appears as a
     * receiver.
     */
    private static final String OWNER = "13700137000";
    /**
     * The date at class load in yyyy-MM-dd form, compared against the claim dates the lists show.
     */
    private static final String TODAY = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());

    @Test
    public void friendsPage_showsInviteFigures_sharesTheInviteLink() throws Exception {
        final Phone p = new Phone().boot();
        Users.loggedIn();
        // Two invited friends; the page must count 2 and total their rewards.
        Backend.invite(Users.PHONE, "13900000001");
        Backend.invite(Users.PHONE, "13900000002");
        p.launch(MainActivity.class, null);
        p.tap("friends"); // the home tab's 邀请好友
        assertEquals("FriendsActivity", p.name());
        assertTrue(p.waitFor(() -> "2".equals(p.text("count"))));
        assertEquals("10.00", p.text("money")); // two register rewards of 5
        assertEquals("5.0元奖励1人次", p.text("bankMoney"));
        p.tap("yaoqinghaoyou");
        // The invite dialog carries the registration link with the inviter's phone as parent.
        assertTrue(p.waitFor(() -> p.dialog().contains("/member/regist?parent=" + Users.PHONE)));
        p.tap("分享到朋友圈");
        p.tap("wechat");
        assertEquals("微信群发", p.text("title"));
    }

    @Test
    public void showOffEarnings_withInviteQr_sharesLinkAndScreenshot() throws Exception {
        final Phone p = new Phone().boot();
        Users.loggedIn();
        // 36500 x 0.08 x 10 / 365 = 80, so the page shows 80.00 and the share text says 80.0.
        Backend.order(Users.PHONE, 102, 36500);
        Backend.age(Users.PHONE, 10); // 10 days of 8% on 36500
        p.launch(FriendsActivity.class, null);
        // No invites were seeded, so the friend count is 0.
        assertTrue(p.waitFor(() -> "0".equals(p.text("count"))));
        p.tap("shaishouyi");
        assertTrue(p.waitFor(() -> "80.00".equals(p.text("sumMoney"))));
        assertTrue(p.text("resume").contains("普通商户"));
        assertTrue(p.waitFor(() -> ((ImageView) p.find("erweima")).getDrawable() != null));
        p.tap("fenxiangUrl");
        assertTrue(p.waitFor(() -> p.dialog().contains("我在星辰理财已赚80.0元")));
        p.tap("取消");
        p.tap("fenxiangImg"); // a screenshot of the page
        // The screenshot is saved to YhbDownloads/s.png, and the dialog names that path.
        assertTrue(p.waitFor(() -> p.dialog().contains("YhbDownloads/s.png")));
    }

    @Test
    public void invitePage_showsDealerTotals_rulesOfItsLevel_andShowOff() throws Exception {
        final Phone p = new Phone().boot();
        Users.loggedIn();
        // Dealer level 1 is shown on the personal tab as 一级理财师.
        Backend.dealer(Users.PHONE, 1);
        Backend.invite(Users.PHONE, "13900000001");
        p.launch(MainActivity.class, null);
        p.tap("txt_person");
        assertTrue(p.waitFor(() -> p.find("一级理财师") != null)); // the account's dealer level
        p.tap("contact");
        p.tap("yaoQing");
        assertEquals("YaoQIngActivity", p.name());
        // One invite gives one person and 5.00 in rewards, which is one register reward of 5.
        assertTrue(p.waitFor(() -> "1".equals(p.text("renshu"))));
        assertEquals("5.00", p.text("sumMoney"));
        // Level 1 shows the yiji panel and hides erji.
        assertNotNull(p.find("yiji"));
        assertNull(p.find("erji"));
        p.tap("yaoqinghaoyou");
        assertTrue(p.waitFor(() -> p.dialog().contains("parent=" + Users.PHONE)));
        p.tap("取消");
        p.tap("tuiguang");
        assertEquals("推广规则", p.text("title"));
        p.back();
        p.tap("shaishouyi");
        assertTrue(p.waitFor(() -> String.valueOf(p.text("resume")).contains("一级理财师")));
    }

    @Test
    public void invitedFriendsAndRewards_comeTwentyAPage_anEmptyListSaysSo() throws Exception {
        final Phone p = new Phone().boot();
        Users.loggedIn();
        p.launch(YaoQIngMoneyActivity.class, null);
        // With no invites, the reward list shows a toast saying none were made instead of rows.
        assertTrue(p.waitFor(() -> "您还没有成功邀请过好友哦~".equals(p.toast())));
        p.back();
        // Invites 13900000100 through 13900000124, 25 numbers in order, so the last one is the
        // newest.
        for (int i = 0; i < 25; i++) {
            Backend.invite(Users.PHONE, String.valueOf(13900000100L + i));
        }
        p.launch(YaoQIngRenActivity.class, null);
        // The first load stops at a page of 20.
        assertTrue(p.waitFor(() -> rows(p, "lv") == 20));
        // The first row is the newest invite, 13900000124, shown with its middle digits masked.
        assertEquals("139****0124", p.text("phone")); // newest first
        // Pulling up loads the next page, which holds the remaining 5.
        p.pull("lv", true);
        assertTrue(p.waitFor(() -> rows(p, "lv") == 25));
        // A further pull finds nothing and says 没有数据了 ("no more data").
        p.pull("lv", true);
        assertTrue(p.waitFor(() -> "没有数据了".equals(p.toast())));
        // Pulling down reloads from the start, so the list drops back to one page of 20.
        p.pull("lv", false);
        assertTrue(p.waitFor(() -> rows(p, "lv") == 20));
    }

    @Test
    public void sentSharing_showsItsReceivers_andWhatTheirUseEarned() throws Exception {
        final Phone p = new Phone().boot();
        Users.loggedIn();
        Backend.invite(Users.PHONE, "13900000001");
        // A 20000 sharing split among 5 friends gives 4000 per friend; the returned id appears in
        // its share link.
        final int sharingId = Backend.sharing(Users.PHONE, 20000, 5);
        Backend.invite(Users.PHONE, "13900000002"); // takes it today
        // Only the first receiver uses the sharing, putting 5000 into a product with 3 gain rows.
        Backend.useSharing("13900000001", sharingId, 5000, 3);
        p.launch(MainActivity.class, null);
        p.tap("txt_person");
        p.tap("shareGold"); // the personal tab's 分享金
        assertEquals("ShareGoldActivity", p.name());
        assertTrue(p.waitFor(() -> "8000/20000".equals(p.text("yilingquM")))); // 2 of 5 friends took 4000 each
        assertEquals("2/5", p.text("lingqurenshu"));
        p.tap("share");
        assertTrue(p.waitFor(() -> p.dialog().contains("parent=" + Users.PHONE + "&sharingId=" + sharingId)));
        p.tap("分享到朋友圈");
        // Position 1 is the first item, since the header is position 0.
        p.pick("lv", 1);
        assertTrue(p.waitFor(() -> p.name().equals("LingQuRenActivity") && rows(p, "lv") == 2));
        assertNotNull(p.find("领取时间:" + TODAY));
        // The second receiver has not used the sharing, so the screen gives a toast instead of
        // opening a gains list.
        p.pick("lv", 2);
        assertEquals("该用户暂未使用该分享金", p.toast());
        p.pick("lv", 1);
        // The first receiver's use opens a gains list with the 3 rows that useSharing seeded.
        assertTrue(p.waitFor(() -> p.name().equals("ShareShouYiActivity") && rows(p, "lv") == 3));
        // 4000 x 0.08 / 365 = 0.876..., shown rounded to 0.88.
        assertEquals("0.88", p.text("money")); // a day's 8% on 4000
    }

    @Test
    public void receivedSharing_usedShowsItsGainsTenAPage_unusedOpensProducts() throws Exception {
        final Phone p = new Phone().boot();
        String userId = Users.loggedIn(); // PersonalFragment passes it; the screen reads loginInfo
        Backend.user(OWNER, Users.PASSWORD);
        Backend.sharing(OWNER, 10000, 2);
        Backend.invite(OWNER, Users.PHONE); // takes that one today
        int used = Backend.sharing(OWNER, 20000, 12);
        // Backend holds 12 gain rows for this use, more than one page of 10.
        Backend.useSharing(Users.PHONE, used, 5000, 12);
        p.launch(ShareGoldActivity.class, new Intent().putExtra("userId", userId));
        p.pick("vp", 1);
        // Both sharings from OWNER reach the user: one used, one only taken today.
        assertTrue(p.waitFor(() -> rows(p, "received") == 2));
        assertNotNull(p.find("已使用"));
        assertNotNull(p.find(TODAY));
        p.pick("received", 1);
        // The used sharing's frozen amount is 20000 / 5 = 4000, shown beside the product and the
        // 5000 bought.
        assertTrue(p.waitFor(() -> "4000".equals(p.text("dongjie"))));
        assertEquals("星辰月盈30天", p.text("proName"));
        assertEquals("5000", p.text("buyMoney"));
        // The gains list shows 10 rows first, and the pull adds the other 2.
        assertEquals(10, rows(p, "lv"));
        p.pull("lv", true);
        assertTrue(p.waitFor(() -> rows(p, "lv") == 12));
        p.back();
        // The sharing that has not been used opens the product list so the money can be spent.
        p.pick("received", 2);
        assertEquals("AllProductActivity", p.name());
    }

    @Test
    public void sharingStates_nobodyReceivedYet_expiredCannotBeUsed() throws Exception {
        final Phone p = new Phone().boot();
        String userId = Users.loggedIn();
        Backend.user(OWNER, Users.PASSWORD);
        Backend.invite(OWNER, Users.PHONE);
        // Its 30 days are over, so the received tab shows it but refuses to open it.
        Backend.sharing(OWNER, 10000, 31); // its 30 days are over
        // The user's own sharing with no receivers yet shows 0/5.
        Backend.sharing(Users.PHONE, 5000, 0); // no friend to receive it
        p.launch(ShareGoldActivity.class, new Intent().putExtra("userId", userId));
        assertTrue(p.waitFor(() -> "0/5".equals(p.text("lingqurenshu"))));
        p.pick("lv", 1);
        assertEquals("暂无人领取", p.toast());
        p.pick("vp", 1);
        assertTrue(p.waitFor(() -> rows(p, "received") == 1));
        p.pick("received", 1);
        assertEquals("该分享金已失效", p.toast());
        p.tap("guize");
        assertEquals("ShareGuiZeActivity", p.name());
    }

    /** The pull-to-refresh list at or under the view key. */
    private static PullToRefreshListView list(Phone p, String key) {
        View v = p.find(key);
        // The key may name the list itself or a container, in which case the list is looked up by
        // R.id.lv inside it.
        return v instanceof PullToRefreshListView ? (PullToRefreshListView) v : (PullToRefreshListView) v.findViewById(R.id.lv);
    }

    /** The list's item rows (its header row left out). */
    private static int rows(Phone p, String key) {
        ListView l = list(p, key).getRefreshableView();
        // Header views are counted by the adapter, so they are subtracted to leave only the item
        // rows.
        return l.getAdapter().getCount() - l.getHeaderViewsCount();
    }
}
