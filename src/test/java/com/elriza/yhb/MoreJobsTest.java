/*
 * Exercises the More tab of the main screen and the content screens reached from it, against a
 * local test server. Entries are checked by the screen they open, its text, and the url extra they
 * pass. The server switch and log-out are checked through what they leave in SharedPreferences and
 * in the static ApiConstants urls. The news, activity and message lists are checked by counting
 * adapter rows, with paging driven by pulls from either end. A test that needs a session either
 * calls Users.loggedIn or writes the loginInfo preferences itself, and the message test clears
 * them to simulate a lost session.
 */
package com.elriza.yhb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CompoundButton;
import android.widget.ListView;

import backend.Backend;

import com.elriza.config.ApiConstants;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Phone;

/** The more tab's jobs: its entries, server switch and log-out; news, activities and messages. */
@RunWith(RobolectricTestRunner.class)
public class MoreJobsTest {

    /**
     * Opens the main screen, switches to the More tab and waits for its About entry, so that later
     * taps find the tab's views.
     */
    private static void moreTab(Phone p) throws Exception {
        p.launch(MainActivity.class, null);
        p.tap("txt_more");
        assertTrue(p.waitFor(() -> p.find("关于我们") != null));
    }

    /** The data rows of a pull-to-refresh list (its header and footer left out). */
    private static int rows(Phone p, String list) {
        ListView v = (ListView) ((PullToRefreshBase<?>) p.find(list)).getRefreshableView();
        // The adapter counts header and footer views too. Subtracting them leaves only data rows:
        // for example, 12 items with one header and one footer give 14 - 1 - 1 = 12.
        return v.getAdapter().getCount() - v.getHeaderViewsCount() - v.getFooterViewsCount();
    }

    private static SharedPreferences prefs(String name) {
        // Opens the app's own private preferences file by name, the same store the screens read
        // and write.
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void more_entriesOpenTheirScreens_feedbackNeedsAnEmail() throws Exception {
        final Phone p = new Phone().boot();
        moreTab(p);
        p.tap("关于我们");
        assertEquals("版本: v 1.0", p.text("version"));
        p.back();

        p.tap("意见反馈");
        p.type("etStory", "希望增加更多产品");
        p.tap("confirm");
        // Submitting without an email is refused by toast and the screen stays open; with an email
        // it closes back to the main screen.
        assertEquals("请先输入你的邮箱", p.toast());
        assertEquals("MessageBackActivity", p.name());
        p.type("etEmail", "user@mail.example");
        p.tap("confirm");
        assertEquals("意见已提交", p.toast());
        assertEquals("MainActivity", p.name());

        p.tap("推送消息设置");
        assertTrue(((CompoundButton) p.find("switch1")).isChecked());
        p.back();
        p.tap("新手干货");
        assertEquals("NewErActivity", p.name());
        p.back();
        p.tap("平台介绍");
        assertEquals("平台介绍", p.text("title"));
        // The intro entry opens a web screen whose url extra must point at the test server's page.
        assertEquals(p.server + "/m-web/m-platformintroduction.html", p.top().getIntent().getStringExtra("url"));
    }

    @Test
    public void more_serverSwitchStoresTheChosenHostForTheNextStart() throws Exception {
        final Phone p = new Phone().boot();
        assertFalse(p.server.isEmpty());
        // The session id and token come back as a pair and are written into loginInfo directly,
        // skipping the login screen.
        String[] session = Backend.user("13800000001", Users.PASSWORD); // a tester's account shows the switch
        prefs("loginInfo").edit().putString("userId", session[0]).putString("token", session[1])
                .putString("phone", "13800000001").putBoolean("isLogin", true).commit();
        moreTab(p);
        assertTrue(p.waitFor(() -> p.find("btn_lingqu") != null)); // the home's new-user gift offer
        // The gift offer shown on the home is dismissed before the More entries are reached.
        p.tap("btn_close");
        p.tap("服务器切换");
        p.tap("radio_zs");
        p.tap("btn_qiehuan");
        // The chosen host is saved under ip_tag and is also applied at once to the static base
        // url.
        assertEquals("http://www.app.example", prefs("ip_tag").getString("ip_tag", ""));
        assertEquals("http://www.app.example/app2/", ApiConstants.appBaseUrl);
        ApiConstants.appBaseUrl = p.server + "/app2/"; // no call leaves for the chosen host
        ApiConstants.defaultHostUrl = p.server;
    }

    @Test
    public void more_logOutClearsTheStoredSession() throws Exception {
        final Phone p = new Phone().boot();
        Users.loggedIn();
        moreTab(p);
        // An ordinary user's More tab has no server-switch entry.
        assertNull(p.find("服务器切换"));
        p.tap("logout");
        p.tap("退出登录"); // the dialog's confirm button
        assertTrue(p.waitFor(() -> p.find("logout") == null));
        // Log-out clears both the login flag and the user id, so no session remains stored.
        assertFalse(prefs("loginInfo").getBoolean("isLogin", false));
        assertEquals("", prefs("loginInfo").getString("userId", ""));
    }

    @Test
    public void news_listNewestFirstThenOneItemByItsId() throws Exception {
        final Phone p = new Phone().boot();
        moreTab(p);
        p.tap("最新动态");
        assertTrue(p.waitFor(() -> p.find("春季理财节活动开启") != null));
        assertEquals(3, rows(p, "lv"));
        p.pick("lv", 1);
        assertEquals("DongTaiDetailActivity", p.name());
        // The detail screen receives the picked item's news id as the Id extra.
        assertEquals(3, p.top().getIntent().getIntExtra("Id", 0));
    }

    @Test
    public void news_pagesTenAtATime_theEndIsTold_refreshStartsAgain() throws Exception {
        final Phone p = new Phone().boot();
        // Seeds twelve news items with ids 12 down to 1, creation days 22 down to 11. A comma goes
        // before every item but the first, so the array stays valid JSON.
        StringBuilder news = new StringBuilder("[");
        for (int i = 12; i >= 1; i--) {
            news.append(i < 12 ? "," : "").append("{\"newsID\": ").append(i).append(", \"newsTitle\": \"动态").append(i)
                    .append("\", \"createTime\": \"2024-03-").append(10 + i).append(" 09:00:00\"}");
        }
        Backend.seed("news", news.append("]").toString());
        moreTab(p);
        p.tap("最新动态");
        // The first page holds 10 items and a pull from the end adds the last 2. Another pull
        // finds none and says so by toast without dropping rows. A pull from the start reloads
        // page one, whose top item is again the newest.
        assertTrue(p.waitFor(() -> rows(p, "lv") == 10));
        p.pull("lv", true);
        assertTrue(p.waitFor(() -> rows(p, "lv") == 12));
        p.pull("lv", true);
        assertTrue(p.waitFor(() -> "没有数据了".equals(p.toast())));
        assertEquals(12, rows(p, "lv"));
        p.pull("lv", false);
        assertTrue(p.waitFor(() -> rows(p, "lv") == 10));
        assertTrue(p.find("动态12") != null);
    }

    @Test
    public void hotActivities_listWithTheirStateThenOneActivityPage() throws Exception {
        final Phone p = new Phone().boot();
        moreTab(p);
        p.tap("热门活动");
        assertTrue(p.waitFor(() -> p.find("春季理财节") != null));
        // Both an ongoing and an ended activity are listed, each with its state label.
        assertTrue(p.find("活动进行中") != null);
        assertTrue(p.find("活动已结束") != null);
        p.tap("春季理财节");
        assertEquals("OfficialWebActivity", p.name());
        assertEquals("活动详情", p.text("title"));
        // The activity page gets a url built from the news id and offers a share button.
        assertEquals(p.server + "/html/news.html?newsId=3", p.top().getIntent().getStringExtra("url"));
        assertTrue(p.find("share") != null);
    }

    @Test
    public void messages_theUsersMessagesDecrypted_emptyAndExpiredSessionAreTold() throws Exception {
        final Phone p = new Phone().boot();
        String userId = Users.loggedIn();
        p.launch(MessageActivity.class, null);
        // A user with no messages gets the empty toast.
        assertTrue(p.waitFor(() -> "暂无消息".equals(p.toast())));

        Backend.message(Users.PHONE, "注册成功", "欢迎注册，新手礼包已发放到您的账户。");
        Backend.message(Users.PHONE, "购买成功", "您已成功购买星辰月盈30天 1000.0元。");
        p.back();
        // Relaunched with the userId extra after two messages were stored; both titles and bodies
        // must show as readable text.
        p.launch(MessageActivity.class, new android.content.Intent().putExtra("userId", userId));
        assertTrue(p.waitFor(() -> p.find("购买成功") != null));
        assertTrue(p.find("欢迎注册，新手礼包已发放到您的账户。") != null);
        assertEquals(2, rows(p, "messageLv"));
        p.back();

        prefs("loginInfo").edit().clear().commit(); // signed out meanwhile
        p.launch(MessageActivity.class, null);
        // Without a stored session the screen reports an expired login instead of listing
        // messages.
        assertTrue(p.waitFor(() -> "登录已失效，请重新登录".equals(p.toast())));
    }
}
