/*
 * Robolectric tests cover the start, home and products screens on a simulated Phone against the
 * test Backend. Each test boots its own Phone and may replace backend data with Backend.seed JSON
 * before opening a screen. The main helper opens MainActivity and blocks until the home product
 * has loaded, since most checks depend on that. Tests then tap views or texts and assert on the
 * top activity, its intent extras, dialogs, toasts and Backend.state. The red-packet test clears
 * two static holders before opening the main screen.
 */
package com.elriza.yhb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import backend.Backend;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.elriza.utils.CallbackRegistry;
import com.elriza.utils.RedPacketPopups;
import com.elriza.utils.SkinUtils;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Phone;

/** The start, home and products jobs: ad page, update check, home entries, share entry, skin, red packets. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    /** Opens the main screen as WaitActivity does and waits for the home product. */
    private static void main(Phone p) throws Exception {
        p.launch(MainActivity.class, null);
        // The home product text arrives from the server asynchronously, so an empty or missing
        // text means the screen is not ready yet.
        assertTrue(p.waitFor(() -> p.text("product") != null && !p.text("product").isEmpty()));
    }

    /** A key typed while the web page shows a followed link leaves that page in place. */
    private static void keyKeepsTheFollowedPage(Phone p) {
        WebView web = (WebView) p.find("web");
        web.loadUrl(p.server + "/html/news.html?newsId=2");
        // The key event goes through the page's WebViewClient. Robolectric's shadow records the
        // last URL loaded, which must still be news 2 afterwards.
        shadowOf(web).getWebViewClient().shouldOverrideKeyEvent(web, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertEquals(p.server + "/html/news.html?newsId=2", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void adPage_showsTheServersAdAndItsTapOpensTheAdThenMain() throws Exception {
        final Phone p = new Phone().boot();
        p.launch(WaitActivity.class, null);
        // The drawable becomes a GlideBitmapDrawable only once Glide has loaded the server's ad
        // image.
        assertTrue(p.waitFor(() -> ((ImageView) p.find("waitImg")).getDrawable() instanceof GlideBitmapDrawable));

        p.tap("waitImg");
        assertEquals("BannerActivity", p.name());
        assertEquals(p.server + "/html/news.html?newsId=1", p.top().getIntent().getStringExtra("url"));
        keyKeepsTheFollowedPage(p);
        p.back();
        // Going back from the ad lands on MainActivity, so the ad page has already given way to
        // the main screen beneath it.
        assertEquals("MainActivity", p.name());
    }

    @Test
    public void adPage_skipGoesToGestureLoginWhenTheGestureLockIsOn() throws Exception {
        final Phone p = new Phone().boot();
        // commit writes isLock synchronously, so WaitActivity reads it as true when it starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("loginInfo", Context.MODE_PRIVATE).edit()
                .putBoolean("isLock", true).commit();
        p.launch(WaitActivity.class, null);
        p.tap("jump");
        assertEquals("GestureLoginActivity", p.name());
    }

    @Test
    public void updateDialogOnlyWhenTheServersVersionIsHigher_networkLossIsTold() throws Exception {
        final Phone p = new Phone().boot();
        main(p); // server versionCode 1 = installed 1
        // The update check runs after the home loads. The half second gives it time to run, and no
        // dialog may appear because 1 is not higher than 1.
        p.waitMs(500);
        assertFalse(p.dialog().contains("发现新版本"));

        Backend.seed("appVersion", "{\"versionCode\": 2, \"versionName\": \"2.0\", \"updateUrl\": \"\", "
                + "\"updateContent\": \"修复已知问题\", \"updateTime\": 1704067200000, \"forced\": false}");
        main(p);
        assertTrue(p.waitFor(() -> p.dialog().contains("最新版本 2.0是否更新？")));
        // 以后再说 closes the dialog without updating.
        p.tap("以后再说");
        assertFalse(p.dialog().contains("发现新版本"));

        p.network(false);
        assertEquals("网络连接已断开，请检查网络设置", p.toast());
    }

    @Test
    public void home_bannersProductAndEntriesOpenTheirScreens() throws Exception {
        final Phone p = new Phone().boot();
        Backend.seed("activityHint", "{\"openState\": \"1\", \"image\": \"{host}/img/activity.png\", "
                + "\"shareName\": \"春季理财节\", \"url\": \"{host}/html/news.html?newsId=3\"}");
        main(p);
        // 312人 comes from the backend's default data.
        assertEquals("312人", p.text("renshu"));

        // An open activity is announced once the home shows; its picture opens the activity page.
        assertTrue(p.waitFor(() -> p.find("iamge") != null));
        p.tap("iamge");
        assertEquals("OfficialWebActivity", p.name());
        assertEquals(p.server + "/html/news.html?newsId=3", p.top().getIntent().getStringExtra("url"));
        keyKeepsTheFollowedPage(p);
        p.back();

        // The first banner page opens its page as an activity page (type 3: shareable).
        ViewGroup pager = (ViewGroup) ((ViewGroup) p.find("myBan")).getChildAt(0);
        pager.getChildAt(0).performClick();
        p.settle();
        assertEquals("OfficialWebActivity", p.name());
        assertEquals("活动详情", p.text("title"));
        assertEquals(p.server + "/html/news.html?newsId=1", p.top().getIntent().getStringExtra("url"));
        p.back();

        p.tap("buy");
        assertEquals("ProductDetailsActivity", p.name());
        assertEquals(102, p.top().getIntent().getIntExtra("FPid", 0));
        p.back();

        // The user is logged out here, so this entry asks for login rather than opening its
        // screen.
        p.tap("每日福利"); // logged out: asks to log in first
        assertTrue(p.dialog().contains("您还未登录"));
        p.tap("立即登录");
        assertEquals("LoginActivity", p.name());
        p.back();

        p.tap("新人礼包");
        assertEquals("NewLiActivity", p.name());
    }

    @Test
    public void home_signedInUserWithUnusedNewUserGiftsIsOfferedThem_othersAreNot() throws Exception {
        final Phone p = new Phone().boot();
        main(p);
        p.waitMs(1000);
        // A logged-out user never gets the new-user gift button, even after a second of waiting.
        assertNull(p.find("btn_lingqu"));

        Users.loggedIn();
        main(p);
        assertTrue(p.waitFor(() -> p.find("btn_lingqu") != null));
        p.tap("btn_lingqu");
        assertEquals("NewLiActivity", p.name());
    }

    @Test
    public void home_timedSaleCountsDownFromServerTimeThenOpensForBuying() throws Exception {
        final Phone p = new Phone().boot();
        // The sale starts 12 s from now in the server's time format, so the countdown opens within
        // about 2 s.
        String start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 12000));
        Backend.seed("products", "[{\"id\": 105, \"name\": \"限时秒杀7天\", \"yearRate\": 12.0, \"vipYearRate\": 12.0, "
                + "\"days\": 7, \"total\": 100000, \"invested\": 40000, \"startMoney\": 100, \"newMaxMoney\": 0, "
                + "\"state\": 2, \"isSkill\": 1, \"changeState\": 1, \"startTime\": \"" + start + "\", "
                + "\"endTime\": \"2035-12-31 23:59:59\", \"maxDraw\": 0.5, \"breakRate\": 0.01, \"buyers\": 10, "
                + "\"featured\": true, \"sharing\": false}]");
        p.launch(MainActivity.class, null);
        assertTrue(p.waitFor(() -> "限时秒杀7天".equals(p.text("proName"))));
        assertEquals("12.00", p.text("rate"));
        // The buy bar stays disabled until the start time passes.
        assertFalse(p.find("flikerProgress").isEnabled());

        // Ten seconds before the start a countdown popup opens; at the start the bar becomes buyable.
        assertTrue(p.waitFor(() -> p.find("radar_view") != null));
        assertTrue(p.waitFor(() -> "2".equals(p.text("daojishi"))));
        assertTrue(p.waitFor(() -> p.find("flikerProgress").isEnabled()));
        p.tap("flikerProgress");
        assertEquals("ProductDetailsActivity", p.name());
        assertEquals(105, p.top().getIntent().getIntExtra("FPid", 0));
    }

    @Test
    public void home_timedSaleCountsDownAlsoWhenTheFirstProductReplyIsSlow() throws Exception {
        final Phone p = new Phone().boot();
        // The server answers only after the home page's first countdown tick, with a sale 15 s ahead.
        Backend.held(() -> {
            p.launch(MainActivity.class, null);
            // Advancing the main looper by 2.5 s runs the home's first countdown tick before any
            // product reply exists. The sale seeded after it lies 15 s from that later moment.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
            String start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 15000));
            Backend.seed("products", "[{\"id\": 105, \"name\": \"限时秒杀7天\", \"yearRate\": 12.0, \"days\": 7, "
                    + "\"total\": 100000, \"invested\": 40000, \"state\": 2, \"isSkill\": 1, \"startTime\": \"" + start
                    + "\", \"endTime\": \"2035-12-31 23:59:59\", \"featured\": true}]");
        });
        assertTrue(p.waitFor(() -> "限时秒杀7天".equals(p.text("proName"))));
        assertTrue(p.waitFor(() -> p.find("radar_view") != null));
    }

    @Test
    public void productsTab_listsRateTermAndLeftPercent_aSoldOutProductDoesNotOpen() throws Exception {
        final Phone p = new Phone().boot();
        main(p);
        p.tap("txt_licai");
        assertTrue(p.waitFor(() -> p.find("星辰月盈30天") != null));
        // Left percent = (2000000 − 700000) / 2000000 = 65.00%.
        assertTrue(p.find("65.00%") != null); // 700000 of 2000000 invested
        assertTrue(p.find("8.50") != null); // its VIP rate
        p.pick("productLv", 1);
        assertEquals("ProductDetailsActivity", p.name());
        assertEquals(102, p.top().getIntent().getIntExtra("FPid", 0));
        assertEquals("星辰月盈30天", p.top().getIntent().getStringExtra("proName"));
        p.back();

        Backend.seed("products", "[{\"id\": 106, \"name\": \"已售罄60天\", \"yearRate\": 7.0, \"vipYearRate\": 7.0, "
                + "\"days\": 60, \"total\": 100000, \"invested\": 100000, \"startMoney\": 100, \"state\": 1, "
                + "\"isSkill\": 0, \"changeState\": 1, \"startTime\": \"2024-01-01 00:00:00\", "
                + "\"endTime\": \"2035-12-31 23:59:59\"}]");
        // Leaving the products tab and returning reloads it, so the newly seeded sold-out product
        // appears.
        p.tap("txt_main");
        p.tap("txt_licai");
        assertTrue(p.waitFor(() -> p.find("已售罄60天") != null));
        assertTrue(p.find("售罄") != null);
        // invested equals total, so nothing is left: 0.00%.
        assertEquals("0.00%", p.text("leftRate"));
        p.pick("productLv", 0);
        assertEquals("MainActivity", p.name());
    }

    @Test
    public void skin_theServersSkinIsSavedByTheAdPageAndShownByHomeOnTheNextStart() throws Exception {
        final Phone p = new Phone().boot();
        Backend.seed("indexUrlMessage", "{\"skin\": \"1\", \"url\": \"\", \"activityIsOpen\": \"0\"}");
        main(p);
        // With activityIsOpen "0" the activity icon is hidden.
        assertEquals(View.GONE, p.top().findViewById(R.id.img_huodong).getVisibility());

        p.launch(WaitActivity.class, null);
        // The ad page stores the server's skin "1" under skin_type. The default "0" is returned
        // until it does.
        assertTrue(p.waitFor(() -> "1".equals(SkinUtils.getPreference(p.top(), "skin_type", "0"))));
        p.tap("jump");
        // Running the application's onCreate again stands for the next start, which reads the
        // stored skin.
        RuntimeEnvironment.getApplication().onCreate(); // the app's next start loads the skin
        main(p);
        p.tap("新人礼包"); // the entries show under skin 1 too
        assertEquals("NewLiActivity", p.name());
        p.back();
        // Under skin 1 the activity icon opens HotActActivity.
        p.tap("img_huodong");
        assertEquals("HotActActivity", p.name());
    }

    @Test
    public void redPacket_pushShowsTheRainCountdownThenAPacketThatCreditsTheBalance_onePerDay() throws Exception {
        final Phone p = new Phone().boot();
        Users.loggedIn();
        // Both static holders are cleared so that only this test's main screen receives the
        // pushes.
        CallbackRegistry.instance = null; // main screens of earlier tests are gone
        RedPacketPopups.redPacketPopup = null;
        main(p);
        assertTrue(p.waitFor(() -> p.find("btn_lingqu") != null));
        p.tap("btn_close");

        // The push service announces a red-packet rain, then starts it.
        p.push(MainActivity.ACTION_ZHEZHAO, 2);
        assertTrue(p.waitFor(() -> p.find("txt_djs") != null));
        assertTrue(p.waitFor(() -> p.find("txt_djs") == null));
        p.push(MainActivity.ACTION_HONGBAO, 0);
        p.tap("btn_khb");
        assertTrue(p.waitFor(() -> p.find("bg2") != null));
        double money = Double.parseDouble(p.text("money"));
        assertTrue(money > 0);
        // The credited balance equals the packet shown, so the balance started at 0.
        assertEquals(money, Backend.state(Users.PHONE).get("balance").getAsDouble(), 0.001);
        p.tap("close");

        p.push(MainActivity.ACTION_HONGBAO, 0); // the same day, in the same running app: an empty packet
        p.tap("btn_khb");
        // The second packet on the same day closes without a prize, and the balance is unchanged.
        assertTrue(p.waitFor(() -> p.find("btn_khb") == null));
        assertNull(p.find("恭喜您获得"));
        assertEquals(money, Backend.state(Users.PHONE).get("balance").getAsDouble(), 0.001);
        p.tap("close");

        Backend.age(Users.PHONE, 1); // the next day's rain, still without a restart
        p.push(MainActivity.ACTION_HONGBAO, 0);
        p.tap("btn_khb");
        assertTrue(p.waitFor(() -> p.find("bg2") != null));
        // After a day passes, a new packet is granted and the balance holds both amounts.
        money += Double.parseDouble(p.text("money"));
        assertEquals(money, Backend.state(Users.PHONE).get("balance").getAsDouble(), 0.001);
    }
}
