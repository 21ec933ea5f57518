package com.elriza.yhb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;

/** The start job: launcher, guide on first launch, the ad page, then the main screen's four tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    @Test
    public void firstLaunchShowsGuideThenAdThenMainTabs_secondLaunchSkipsGuide() throws Exception {
        final Phone p = new Phone().boot();
        p.launch(SplashActivity.class, null);
        assertEquals("GuideActivity", p.name());
        p.pick("guidePages", 2);
        p.tap("btn_close_guide");
        assertEquals("WaitActivity", p.name());
        assertTrue(p.waitFor(() -> p.name().equals("MainActivity")));

        // Home tab: the server's banner pages and its featured product.
        assertTrue(p.waitFor(() -> "星辰月盈30天".equals(p.text("product"))));
        final ViewPager banner = (ViewPager) ((ViewGroup) p.find("myBan")).getChildAt(0);
        assertTrue(p.waitFor(() -> banner.getAdapter() != null && banner.getAdapter().getCount() == 3));

        p.tap("txt_licai");
        assertTrue(p.waitFor(() -> p.find("新手专享15天") != null));
        p.tap("txt_person"); // not logged in: the personal tab asks to log in first
        assertEquals("LoginActivity", p.name());
        p.back();
        p.tap("txt_more");
        assertTrue(p.waitFor(() -> p.find("关于我们") != null));

        p.restart();
        assertEquals("WaitActivity", p.name());
    }
}
