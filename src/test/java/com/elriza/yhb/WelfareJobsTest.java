/*
 * Drives the welfare screens and the sign-in screen through a simulated Phone, seeding the Backend
 * with balances, bank cards and sign-in dates before a screen opens. Each test then checks both
 * what the screens show and what the Backend holds afterwards. welfarePage boots the phone, logs
 * in, optionally credits welfare and opens FuLiActivity, and returns only once the details entry
 * appears, so the tests that use it start from a loaded page. Because the screens fill in from
 * Backend answers rather than at once, the tests step forward by taps and waitFor polls.
 */
package com.elriza.yhb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import com.elriza.signcalender.CalendarController;
import com.elriza.utils.GuaGuaKa;

import backend.Backend;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;

/** Welfare money (the daily share, the scratch card, records, withdrawals, rules) and the daily sign-in. */
@RunWith(RobolectricTestRunner.class)
public class WelfareJobsTest {

    /**
     * A welfare of zero or less credits nothing, so the page opens with no records; type only
     * labels the single record made when something is credited.
     */
    private static Phone welfarePage(double welfare, String type) throws Exception {
        Phone p = new Phone().boot();
        Users.loggedIn();
        if (welfare > 0) {
            Backend.welfare(Users.PHONE, welfare, type);
        }
        p.launch(FuLiActivity.class, new Intent().putExtra("message", "福利金每日可领")); // as HomeFragment opens it
        assertTrue(p.waitFor(() -> p.find("details") != null)); // shown once dayWelfare answers
        return p;
    }

    @Test
    public void welfarePage_shareEarnsTodaysMoney_onAScratchCard_onlyOncePerDay() throws Exception {
        Phone p = welfarePage(5, "注册奖励");
        // The balance shows with two decimals, so the 5 credited above reads 5.00.
        assertTrue(p.waitFor(() -> "5.00".equals(p.text("leftMoney"))));
        assertTrue(p.find("sign").isShown()); // not shared today yet
        p.tap("share");
        assertTrue(p.waitFor(() -> p.find("分享到朋友圈") != null));
        p.tap("分享到朋友圈");
        assertTrue(p.waitFor(() -> "OfficialWebActivity".equals(p.name())));
        p.back();

        GuaGuaKa card = (GuaGuaKa) p.find("guaguaka");
        // The drag scratches the card; the direct touch below then checks that the card takes no
        // more strokes.
        p.drag("guaguaka");
        long t = SystemClock.uptimeMillis();
        assertFalse(card.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0))); // done
        p.tap("btn_cancel");
        // The 5 credited plus today's share of 1.50 gives 6.50, and the Backend holds the same
        // sum.
        assertTrue(p.waitFor(() -> "6.50".equals(p.text("leftMoney"))));
        assertEquals("1.50", p.text("todayShareMoney"));
        assertNull(p.find("sign")); // shared today
        assertTrue(p.waitFor(() -> p.find("获得每日分享1.5元") != null)); // the rolling notices
        assertEquals(6.5, Backend.state(Users.PHONE).get("welfare").getAsDouble(), 0.001);

        // A second share on the same day is refused with a toast and leaves the balance at 6.5.
        p.tap("share");
        assertTrue(p.waitFor(() -> p.find("分享到朋友圈") != null));
        p.tap("分享到朋友圈");
        assertTrue(p.waitFor(() -> "今天已经分享过了".equals(p.toast())));
        assertEquals(6.5, Backend.state(Users.PHONE).get("welfare").getAsDouble(), 0.001);
    }

    @Test
    public void withdrawWelfare_needsABoundCard_thenGoesToTheCard_andShowsInItsRecords() throws Exception {
        Phone p = welfarePage(12, "注册奖励");
        assertTrue(p.waitFor(() -> "12.00".equals(p.text("leftMoney"))));
        p.tap("tixian");
        // With no card bound, the withdrawal stops at this dialog; 等等再说 dismisses it and stays on
        // the page.
        assertTrue(p.waitFor(() -> p.find("您还没有绑定银行卡，是否立即绑定银行卡？") != null));
        p.tap("等等再说");

        // Once a card is in the Backend, the same tap goes on to the withdrawal screen, which
        // masks the card number to its last four digits.
        Backend.wallet(Users.PHONE, 0, "123456", "中国工商银行");
        p.tap("tixian");
        assertTrue(p.waitFor(() -> "FuLiDetailsActivity".equals(p.name())));
        assertEquals("**** **** **** 3445", p.text("bankNum"));
        assertTrue(p.waitFor(() -> String.valueOf(((EditText) p.find("inputMoney")).getHint()).startsWith("10元起")));
        // 5 is under the 10 minimum that the hint names, so next is refused.
        p.type("inputMoney", "5");
        p.tap("next");
        assertEquals("提现金额不能低于10元", p.toast());
        p.type("inputMoney", "."); // a lone decimal point is refused, not parsed (balance 12 is above the minimum)
        p.tap("next");
        assertEquals("请输入正确的提现金额", p.toast());
        // A valid 10 opens a confirmation, and 继续提现 sends it.
        p.type("inputMoney", "10");
        p.tap("next");
        p.tap("继续提现");
        assertTrue(p.waitFor(() -> "ZhiFuResultActivity".equals(p.name())));
        assertEquals("提现申请已提交", p.toast());
        // The 10 moves out of welfare (12 - 10 = 2) and into welfareDrawing.
        assertEquals(2.0, Backend.state(Users.PHONE).get("welfare").getAsDouble(), 0.001);
        assertEquals(10.0, Backend.state(Users.PHONE).get("welfareDrawing").getAsDouble(), 0.001);

        p.back();
        assertEquals("FuLiActivity", p.name());
        p.tap("tixian");
        assertTrue(p.waitFor(() -> "FuLiDetailsActivity".equals(p.name())));
        p.tap("details");
        assertEquals("FuLiTiXianActivity", p.name());
        // The record shows the withdrawal awaiting review, with its amount written without
        // decimals, in a single row.
        assertTrue(p.waitFor(() -> "待审核".equals(p.text("state"))));
        assertEquals("10", p.text("sumMoney"));
        assertEquals(1, GiftJobsTest.rows(p, "detailsListView"));
    }

    @Test
    public void withdrawRules_minimumBalance_minimumAmount_notAboveBalance() throws Exception {
        // The withdrawal screen is launched directly, so the balance it checks against is whatever
        // the money extra says.
        Phone p = new Phone().boot();
        Users.loggedIn();
        Backend.wallet(Users.PHONE, 0, "123456", "中国工商银行");
        // as FuLiActivity opens it, with the welfare balance as text
        Intent low = new Intent().putExtra("bankName", "中国工商银行").putExtra("bankNumber", "6222020200112233445")
                .putExtra("money", "8.0").putExtra("logo", "");
        p.launch(FuLiDetailsActivity.class, low);
        assertTrue(p.waitFor(() -> String.valueOf(((EditText) p.find("inputMoney")).getHint()).contains("元起"))); // withdrawal settings loaded
        // Empty input is checked before anything else.
        p.tap("next");
        assertEquals("请先输入提现金额", p.toast());
        p.type("inputMoney", "10");
        p.tap("next");
        // A balance of 8.0 is below the 10 minimum, so even a valid amount of 10 is refused.
        assertEquals("您的可提现金额低于10元", p.toast());
        p.back();

        // new Intent(low) copies the earlier extras, so only money changes, to 12.0.
        p.launch(FuLiDetailsActivity.class, new Intent(low).putExtra("money", "12.0"));
        assertTrue(p.waitFor(() -> String.valueOf(((EditText) p.find("inputMoney")).getHint()).contains("元起"))); // withdrawal settings loaded
        p.type("inputMoney", "12.5");
        p.tap("next");
        // 12.5 exceeds the 12.0 balance and is refused, while exactly 12 passes.
        assertEquals("可提现金额不足", p.toast());
        p.type("inputMoney", "12");
        p.tap("next");
        assertNotNull(p.find("继续提现")); // the whole balance may go
    }

    @Test
    public void welfareRules_onePerRow() throws Exception {
        // Nothing is credited, because the rules page needs no balance.
        Phone p = welfarePage(0, null);
        p.tap("guize");
        assertEquals("FuLiGuiActivity", p.name());
        assertTrue(p.waitFor(() -> "福利金规则".equals(p.text("title"))));
        assertNotNull(p.find("每日分享可领取福利金。"));
        assertNotNull(p.find("福利金满10元可提现至绑定银行卡。"));
    }

    @Test
    public void welfareRecords_filterByTypeAndDate() throws Exception {
        // The records screen opens after all four credits and lists them: 1.5 + 5 + 5 + 3 = 14.50.
        Phone p = welfarePage(1.5, "每日分享");
        Backend.welfare(Users.PHONE, 5, "注册奖励");
        Backend.welfare(Users.PHONE, 5, "注册奖励");
        Backend.welfare(Users.PHONE, 3, "首投奖励");
        p.tap("details");
        assertEquals("FuLiMingXiActivity", p.name());
        assertTrue(p.waitFor(() -> GiftJobsTest.rows(p, "lv") == 4));
        assertEquals("收益(元) 14.50", p.text("sumMoney"));

        p.tap("type");
        p.tap("注册奖励");
        p.tap("find");
        assertTrue(p.waitFor(() -> GiftJobsTest.rows(p, "lv") == 2));
        // The filtered total reads 10, not 10.00, unlike the unfiltered one.
        assertEquals("收益(元) 10", p.text("sumMoney"));

        p.tap("startTime"); // from tomorrow: nothing yet
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // The wheels set year, month and day in turn; Calendar months are zero-based, hence the
        // +1.
        p.wheel(0, tomorrow.get(Calendar.YEAR));
        p.wheel(1, tomorrow.get(Calendar.MONTH) + 1);
        p.wheel(2, tomorrow.get(Calendar.DAY_OF_MONTH));
        p.tap("确定");
        // The chosen date shows as yyyy-MM-dd.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(tomorrow.getTime()), p.text("startTime"));
        p.tap("find");
        // No record falls from tomorrow on, so the search reports none and the list empties.
        assertTrue(p.waitFor(() -> "暂无相关记录".equals(p.toast())));
        assertEquals(0, GiftJobsTest.rows(p, "lv"));
    }

    @Test
    public void signIn_marksToday_onTheCalendar_andIsRefusedTwiceADay() throws Exception {
        Phone p = new Phone().boot();
        Users.loggedIn();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -3);
        String threeDaysAgo = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
        // A single earlier sign-in, three days back, makes the counter start at 1 and marks that
        // day on the calendar.
        Backend.signed(Users.PHONE, threeDaysAgo);
        p.launch(SignActivity.class, null); // as PersonalFragment opens it
        // Two SignActivity screens are stacked: the top one signs, and the one below keeps its
        // loaded state and is tried afterwards.
        p.launch(SignActivity.class, null); // and once more, from the welfare page
        assertTrue(p.waitFor(() -> "已签到1天".equals(p.text("txt_lianxu"))));
        CalendarController days = CalendarController.getInstance();
        // isDecorated takes a one-based month, hence the +1.
        assertTrue(days.isDecorated(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH)));
        assertEquals("签到", p.text("btn_qiandao"));

        p.tap("btn_qiandao");
        assertTrue(p.waitFor(() -> "签到成功".equals(p.toast())));
        assertEquals("已签到", p.text("btn_qiandao"));
        // The sign-in earns 10 points.
        assertEquals("10", p.text("txt_jifen"));
        assertEquals("已签到2天", p.text("txt_lianxu"));
        Calendar today = Calendar.getInstance();
        assertTrue(days.isDecorated(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH)));

        p.back(); // the first screen still offers to sign
        assertEquals("签到", p.text("btn_qiandao"));
        p.tap("btn_qiandao");
        // The Backend refuses the second sign-in of the day, so points stay at 10 and only two
        // dates are stored.
        assertTrue(p.waitFor(() -> "签到失败".equals(p.toast())));
        assertEquals(10, Backend.state(Users.PHONE).get("points").getAsInt());
        assertEquals(2, Backend.state(Users.PHONE).getAsJsonArray("signDates").size());
    }
}
