/*
 * Drives the insurance screens on a simulated phone against a local test server. It covers the
 * insurance list and buying a policy through the pay-password keypad, a held policy's detail page
 * with its claim and question tabs, and the policy records list. Each test boots a fresh phone,
 * logs the shared test user in and sets its wallet in the backend before launching a screen.
 * Because the screens load over the network, every check polls the views with waitFor. The helpers
 * read list cells by data index and post purchases straight to the server, so a policy can already
 * be held when a screen opens.
 */
package com.elriza.yhb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;

/** Insurance: the list and buying one with the pay password, a policy's details, the records. */
@RunWith(RobolectricTestRunner.class)
public class InsuranceJobsTest {

    /**
     * Builds the view of data row i from the list's adapter. It returns null while that row is not
     * loaded yet, so a caller inside waitFor keeps polling instead of failing on a bad index.
     */
    private static View row(Phone p, int i) {
        ListView lv = ((PullToRefreshListView) p.find("lv")).getRefreshableView();
        i += lv.getHeaderViewsCount(); // data row i sits after the list's header row
        return i < lv.getAdapter().getCount() ? lv.getAdapter().getView(i, null, lv) : null;
    }

    /**
     * Text of one view in data row i, or null when the row is absent. It never throws on a missing
     * row, so a waitFor condition stays false until the reply arrives.
     */
    private static String cell(Phone p, int i, int id) {
        View row = row(p, i);
        return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Taps the on-screen keypad one digit at a time, the way a user enters a six-digit pay
     * password.
     */
    private static void typeDigits(Phone p, String digits) {
        for (char c : digits.toCharArray()) {
            p.tap(String.valueOf(c));
        }
    }

    /** Buys insurance 2 (意外伤害险) on the server, as the screen's buy request does. */
    private static void buy(Phone p, String userId) throws Exception {
        FormBody body = new FormBody.Builder().add("userId", userId).add("insuranceId", "2").build();
        // The response is closed unread: only the purchase recorded on the server matters, and
        // closing releases the connection.
        new OkHttpClient().newCall(new Request.Builder().url(p.server + "/app2/content/buyInsurance.do").post(body).build())
                .execute().close();
    }

    @Test
    public void buyInsuranceWithPayPassword() throws Exception {
        final Phone p = new Phone().boot();
        Users.loggedIn();
        // Balance 100 with pay password 123456, so the 30-yuan policy should leave 100 - 30 = 70
        // on the server.
        Backend.wallet(Users.PHONE, 100, "123456", null);
        p.launch(ImproveEarningsActivity.class, null);
        assertTrue(p.waitFor(() -> "意外伤害险".equals(cell(p, 1, R.id.ProName))));
        assertEquals("30元", cell(p, 1, R.id.money));
        assertEquals("1年", cell(p, 1, R.id.time));
        assertEquals("立即购买", cell(p, 1, R.id.buy));

        p.tapin("lv", 2, "buy");
        p.tap("立即购买"); // the confirm dialog's button
        assertTrue(p.waitFor(() -> p.find("删除") != null));
        // A wrong password comes first: the keypad must stay open and report the error before the
        // right one succeeds.
        typeDigits(p, "111111");
        assertTrue(p.waitFor(() -> p.find("密码输入错误") != null));
        typeDigits(p, "123456");
        assertTrue(p.waitFor(() -> p.find("支付成功") != null));
        assertEquals("购买成功", p.toast());
        assertEquals(70, Backend.state(Users.PHONE).get("balance").getAsDouble(), 0.001);

        p.tap("×"); // closing the keypad reloads the list: the policy is held now
        assertTrue(p.waitFor(() -> "查看详情".equals(cell(p, 1, R.id.buy))));
        // Row 0, a different policy, still offers buying, so only the bought policy changed.
        assertEquals("立即购买", cell(p, 0, R.id.buy));
    }

    @Test
    public void insuranceDetailWithClaimFlow() throws Exception {
        final Phone p = new Phone().boot();
        String userId = Users.loggedIn();
        Backend.wallet(Users.PHONE, 100, "123456", "中国工商银行");
        // Bought before launch, so the list opens with the policy held and its button leads to the
        // details.
        buy(p, userId);
        p.launch(ImproveEarningsActivity.class, null);
        assertTrue(p.waitFor(() -> "查看详情".equals(cell(p, 1, R.id.buy))));
        p.tapin("lv", 2, "buy");
        p.settle();
        assertEquals("BaoXianDetailActivity", p.name());
        assertTrue(p.waitFor(() -> "意外伤害险".equals(p.text("proName"))));
        assertEquals("50万", p.text("edu"));
        assertEquals("30元", p.text("feiyong"));
        assertEquals("1次", p.text("cishu"));
        assertEquals("张三", p.text("userName"));
        assertEquals("由星辰保险承保", p.text("bank"));

        // The claim-process tab fills answer1 and the step labels; the question tab then fills the
        // question rows.
        p.tap("liuCheng");
        assertTrue(p.waitFor(() -> "拨打客服电话报案".equals(p.text("answer1"))));
        assertEquals("第三步", p.text("three"));
        p.tap("wenTi");
        assertEquals("理赔款多久到账？", p.text("six"));
    }

    @Test
    public void insuranceRecords() throws Exception {
        final Phone p = new Phone().boot();
        String userId = Users.loggedIn();
        Backend.wallet(Users.PHONE, 100, "123456", null);
        p.launch(ImproveEarningsActivity.class, null);
        p.tap("jilu");
        assertEquals("BaoXianJiLuActivity", p.name());
        // With nothing bought yet, the records screen reports the empty list by toast.
        assertTrue(p.waitFor(() -> "暂无账户保险记录".equals(p.toast())));

        buy(p, userId);
        // A pull from the top reloads the list and picks up the purchase made behind the screen's
        // back.
        p.pull("lv", false);
        assertTrue(p.waitFor(() -> "意外伤害险".equals(cell(p, 0, R.id.ProName))));
        assertEquals("30元", cell(p, 0, R.id.money));
        assertEquals("意外伤害最高赔付50万元", cell(p, 0, R.id.story));
        // The term cell holds start and end dates, so only their shape is checked, not the day of
        // the run.
        assertTrue(cell(p, 0, R.id.buy).matches("保障期限:  \\d{4}年\\d\\d月\\d\\d日 至 \\d{4}年\\d\\d月\\d\\d日"));
    }
}
