/*
 * Drives the profile screen, the personal tab, the bank-card row, the phone-number change, the
 * identity-card photo upload and the invite QR screen on a Robolectric phone. Each check covers
 * both what the screen shows and what Backend records. Each test boots a Phone, either directly or
 * through AccountJobsTest.onProfile, and seeds account state with Backend's static calls. It then
 * taps views by key and uses waitFor to poll for results that arrive asynchronously. Tests that
 * pick a photo call photoOnPhone first, so the gallery has a file for pickPhoto's first row.
 */
package com.elriza.yhb;

import static com.elriza.yhb.AccountJobsTest.loginInfo;
import static com.elriza.yhb.AccountJobsTest.onProfile;
import static com.elriza.yhb.AccountJobsTest.tapFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Environment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import backend.Backend;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import phone.Phone;

/** The profile screen, the personal tab, the identity-card photos and the invite QR code. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    /** A photo in the app's Pictures folder, where the gallery looks, and the permissions the user granted. */
    static void photoOnPhone() throws Exception {
        // Grants both storage permissions on the shadow application, so the app's permission
        // checks pass without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Makes sure the Pictures folder exists before the write; mkdirs returns false when it is
        // already there, and that result is ignored.
        dir.mkdirs();
        // An 8x8 RGB image written as PNG gives a real, decodable file; the tests check only
        // upload paths, never the pixels.
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(img, "png", new File(dir, "photo.png"));
    }

    /** Picks the first photo in the open gallery. */
    static void pickPhoto(Phone p) {
        // Expects the gallery to be the most recent dialog and an AlertDialog with a list; any
        // other dialog makes the cast throw and fails the test.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // performItemClick needs a row view, so row 0 is built from the adapter to act as a tap on
        // the first photo.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // settle runs the pick's follow-up work, so the caller can assert on its effects.
        p.settle();
    }

    @Test
    public void profileShowsTheAccount_avatarUploadsFromTheGallery_bankRowOffersBinding() throws Exception {
        photoOnPhone();
        final Phone p = onProfile();
        // The account that onProfile logs in shows its phone number in the name row.
        assertEquals(Users.PHONE, p.text("name"));
        // 未认证 means "not verified"; it arrives asynchronously, so it is polled rather than read
        // once.
        assertTrue(p.waitFor(() -> "未认证".equals(p.text("renZheng"))));
        p.tap("userName"); // unverified: the name row offers the real-name check
        assertTrue(p.dialog().contains("您还没有实名认证"));
        p.tap("取消");
        p.tap("selectHead");
        pickPhoto(p);
        // The upload finishes in the background; polling stops once loginInfo's headImage holds a
        // server path under /upload/head/.
        assertTrue(p.waitFor(() -> loginInfo().getString("headImage", "").startsWith("/upload/head/")));
        // The app's cached avatar path and Backend's headImg must be the same string.
        assertEquals(loginInfo().getString("headImage", ""), Backend.state(Users.PHONE).get("headImg").getAsString());

        // With no bound card, the bank row shows the "no bank card bound" dialog, and its 立即绑卡
        // button opens the binding form.
        p.tap("bank");
        assertTrue(p.waitFor(() -> p.dialog().contains("您还没有绑定银行卡")));
        p.tap("立即绑卡");
        assertEquals("AddBankActivity", p.name());
    }

    @Test
    public void bankRowRoutesOnTheCardReview() throws Exception {
        final Phone p = onProfile();
        // A bank name gives the account a card, so the bank row now depends on the card's review
        // code.
        Backend.wallet(Users.PHONE, 0, "", "招商银行");
        // Review codes as this test shows them: 0 gives "card under review", 2 gives "card review
        // failed", and 1 lets the row open BankCardActivity.
        Backend.cardReview(Users.PHONE, 0);
        tapFor(p, "bank", "银行卡审核中");
        Backend.cardReview(Users.PHONE, 2);
        tapFor(p, "bank", "银行卡审核失败");
        Backend.cardReview(Users.PHONE, 1);
        p.tap("bank");
        assertTrue(p.waitFor(() -> p.name().equals("BankCardActivity")));
    }

    @Test
    public void changePhone_wrongCodeRefused_thenTheNewNumberIsTheAccount() throws Exception {
        final Phone p = onProfile();
        p.tap("phone");
        assertEquals("ChangePhoneActivity", p.name());
        p.type("newPhone", "13700001111");
        tapFor(p, "reSend", "短信已成功发送");
        // Backend.sms returns the code last sent to that number.
        String code = Backend.sms("13700001111");
        // The wrong code always differs from the real one: if the real code is 000000 the test
        // types 111111, otherwise 000000.
        p.type("yanzheng", code.equals("000000") ? "111111" : "000000");
        tapFor(p, "confirm", "验证码错误");
        p.type("yanzheng", code);
        tapFor(p, "confirm", "手机号修改成功");
        assertEquals("PersonInfoActivity", p.name());
        // The new number reaches both the local loginInfo and Backend, where the account is now
        // looked up by 13700001111.
        assertEquals("13700001111", loginInfo().getString("phone", ""));
        assertEquals("13700001111", Backend.state("13700001111").get("phone").getAsString());
    }

    @Test
    public void idCardPhotos_allFiveNeeded_thenUploadedFromEitherTab() throws Exception {
        photoOnPhone();
        // Runs the whole upload twice, once on each ViewPager tab of ChangeBankActivity, with a
        // freshly booted phone and login each round.
        for (int tab = 0; tab < 2; tab++) {
            final Phone p = new Phone().boot();
            String userId = Users.loggedIn();
            Backend.wallet(Users.PHONE, 0, "", "招商银行");
            android.content.Intent intent = new android.content.Intent();
            intent.putExtra("userId", userId);
            // The session cookie is built from Backend's sessionId and passed as the "id" extra.
            intent.putExtra("id", "JSESSIONID=" + Backend.state(Users.PHONE).get("sessionId").getAsString());
            p.launch(ChangeBankActivity.class, intent);
            p.pick("vp", tab);
            ViewPager pager = (ViewPager) p.find("vp");
            // The tab's fragment view is reached through the pager adapter, so its slot and submit
            // buttons can be clicked directly.
            View page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab).getView();
            page.findViewById(R.id.button).performClick();
            assertEquals("请上传必要的文件", p.toast());
            // cb1 is listed twice, so these five picks fill only four distinct slots.
            for (int slot : new int[]{R.id.cb1, R.id.cb1, R.id.cb2, R.id.cb3, R.id.cb4}) {
                page.findViewById(slot).performClick();
                pickPhoto(p);
            }
            // Five picks with the first slot picked twice still leave the fifth slot empty.
            ShadowToast.reset();
            // The earlier toast has been cleared, so this refusal is a new toast and not the first
            // one read again.
            page.findViewById(R.id.button).performClick();
            assertEquals("请上传必要的文件", p.toast());
            // No refused submit reaches Backend, so the account stays unverified.
            assertFalse(Backend.state(Users.PHONE).get("verified").getAsBoolean());
            page.findViewById(R.id.cb5).performClick();
            pickPhoto(p);
            page.findViewById(R.id.button).performClick();
            // Once cb5 holds a photo, all five slots are filled and the submit succeeds.
            assertTrue(p.waitFor(() -> "提交成功".equals(p.toast())));
            // The screen finishes after success, leaving no activity on top.
            assertEquals("(no screen)", p.name());
            assertTrue(Backend.state(Users.PHONE).get("verified").getAsBoolean());
        }
    }

    @Test
    public void personalTab_showsTheAccountAndEarnings_shareGoldTip_avatar_andOpensEachPersonalScreen() throws Exception {
        photoOnPhone();
        final Phone p = new Phone().boot();
        Users.loggedIn();
        // Seeds a balance of 1000, an order of 5000 on product 102 that is 3 days old, and 8.8 of
        // share money.
        Backend.wallet(Users.PHONE, 1000, "", null);
        Backend.order(Users.PHONE, 102, 5000);
        Backend.age(Users.PHONE, 3);
        Backend.shareGold(Users.PHONE, 8.8);
        p.launch(MainActivity.class, null);
        p.tap("txt_person");
        assertTrue(p.waitFor(() -> "1000.00".equals(p.text("tvUsableMoney")) && "5000.00元".equals(p.text("licaiyue"))
                && p.find("lineView") != null));
        // 5000 x 0.08 x 3 / 365 = 3.287..., shown rounded to 3.29.
        assertEquals("3.29", p.text("tvYeMoney")); // 5000 at 8% a year for 3 days
        assertEquals("普通商户", p.text("tvLevel"));
        // After the tab opens, the Backend account holds a device token rather than JSON null.
        assertFalse(Backend.state(Users.PHONE).get("deviceToken").isJsonNull());
        // The tip shows the share money with two decimals: 8.8 becomes 8.80.
        assertTrue(p.waitFor(() -> p.find("您还有8.80元分享金未分享") != null));
        p.tap("close");

        p.tap("headImage");
        pickPhoto(p);
        assertTrue(p.waitFor(() -> loginInfo().getString("headImage", "").startsWith("/upload/head/")));

        // Each pair is a view key and the activity it must open; two keys lead to
        // OfficialWebActivity.
        String[][] entries = {{"personinfo", "PersonInfoActivity"}, {"message", "MessageActivity"}, {"sign", "SignActivity"},
                {"coupon", "CouponActivity"}, {"shareGold", "ShareGoldActivity"}, {"myshouyi", "MyProfitActivity"},
                {"current", "CurrentActivity"}, {"dealer", "DealerActivity"}, {"buyPro", "BuyProActivity"},
                {"improveEarnings", "ImproveEarningsActivity"}, {"bankCard", "OfficialWebActivity"},
                {"erweima", "OfficialWebActivity"}};
        for (String[] entry : entries) {
            p.tap(entry[0]);
            // The key is the assertion message, so a failure names the row that opened the wrong
            // screen.
            assertEquals(entry[0], entry[1], p.name());
            // Going back returns to MainActivity, so the next key is tapped on the personal tab
            // again.
            p.back();
        }
        // Level 0 is offered the planner application; no bound card is offered binding.
        p.tap("contact");
        p.tap("立即申请");
        assertEquals("DealerActivity", p.name());
        p.back();
        p.tap("recharge");
        assertTrue(p.waitFor(() -> p.dialog().contains("您还没有绑定银行卡")));
    }

    @Test
    public void qrCode_showsLevelAndCode_shareSavesTheScreenPicture() throws Exception {
        photoOnPhone();
        final Phone p = onProfile();
        Backend.wallet(Users.PHONE, 0, "", "招商银行");
        p.tap("erweima");
        assertEquals("ErWeiMaActivity", p.name());
        // The level text is the holder's name followed by the level in parentheses.
        assertTrue(p.waitFor(() -> "张三(普通商户)".equals(p.text("level"))));
        // The QR image loads asynchronously; the check passes once the ImageView has a drawable.
        assertTrue(p.waitFor(() -> ((ImageView) p.find("erweima")).getDrawable() != null));
        // The capture is handed to the share sheet (OnekeyShare) on the main thread.
        p.tap("share");
        // Share writes the screen capture to YhbDownloads/s.png under external storage.
        File shot = new File(Environment.getExternalStorageDirectory(), "YhbDownloads/s.png");
        // length() is 0 while the file does not exist, so polling waits until a non-empty capture
        // has been written.
        assertTrue(p.waitFor(() -> shot.length() > 0));
    }
}
