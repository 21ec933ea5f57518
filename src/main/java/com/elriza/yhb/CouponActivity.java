/*
 * Shows a two-tab coupon screen: one page lists unused coupons and the other the usage record, and
 * both pages are built for the user id read from the loginInfo preferences. The intent extra type
 * fixes the page order once, in onCreate, and the tab titles are built in that same order, each
 * with an optional count in parentheses. A receiver registered in onCreate listens for
 * ACTION_UPDATE_TITLE broadcasts, rebuilds the titles from the counts they carry and asks the
 * adapter to refresh; onDestroy unregisters it. The back area closes the screen and investText
 * opens the product list.
 */
package com.elriza.yhb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elriza.adapter.TabPagerAdapter;
import com.elriza.fragment.CouponListFragment;
import com.elriza.fragment.CouponTwoFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 优惠卷
 */

public class CouponActivity extends PermissionActivity implements TabLayout.OnTabSelectedListener, View.OnClickListener {

    /**
     * tabLayout and the other view fields stay null until initViews binds them in
     * onCreate.
     */
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TabPagerAdapter adapter;
    private RelativeLayout backLayout;
    /**
     * Entry i labels page i of fragments, so the two lists must stay index-aligned. The receiver
     * clears and refills this list and never touches fragments.
     */
    private List<String> titles = new ArrayList<>();
    private List<Fragment> fragments = new ArrayList<>();
    private String userId;
    /**
     * The value 1 puts the unused page first and 2 puts the usage-record page first. Any other
     * value, including the default 0 when the extra is missing, uses the unused-first order.
     */
    private int type;//决定两个标签页的顺序
    private String unusedCount = "0";
    private String usedCount = "0";
    private TextView investText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon);

        // 绑定控件
        initViews();

        // Falls back to an empty string when no userId was stored, and that value is still passed
        // to both fragments.
        userId = getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("userId", "");
        type = getIntent().getIntExtra("type",0);

        // These calls need tabLayout and backLayout, so initViews must run before
        // this point or they throw NullPointerException.
        tabLayout.setOnTabSelectedListener(this);
        backLayout.setOnClickListener(this);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        // Each title gets a count in parentheses only when the count is non-blank and not "0". For
        // example, unusedCount "3" gives "未使用(3)", while "0" or "  " gives "未使用". Titles are added
        // in the same order as the fragments.
        if(type == 1){
            fragments.add(CouponListFragment.newInstance(userId));
            fragments.add(CouponTwoFragment.newInstance(userId));
            if (unusedCount.trim().length() != 0 && !unusedCount.equals("0")) {
                titles.add("未使用" + "(" + unusedCount + ")");
            }else{
                titles.add("未使用");
            }
            if (usedCount.trim().length() != 0 && !usedCount.equals("0")) {
                titles.add("使用记录" + "(" + usedCount + ")");
            }else{
                titles.add("使用记录");
            }
        }else if(type == 2){//使用记录排在前面
            fragments.add(CouponTwoFragment.newInstance(userId));
            fragments.add(CouponListFragment.newInstance(userId));
            if (usedCount.trim().length() != 0 && !usedCount.equals("0")) {
                titles.add("使用记录" + "(" + usedCount + ")");
            }else {
                titles.add("使用记录");
            }
            if (unusedCount.trim().length() != 0 && !unusedCount.equals("0")) {
                titles.add("未使用" + "(" + unusedCount + ")");
            }else {
                titles.add("未使用");
            }
        }else{
            fragments.add(CouponListFragment.newInstance(userId));
            fragments.add(CouponTwoFragment.newInstance(userId));
            // This branch checks only for blank text, so the starting value "0" yields "未使用(0)"
            // here.
            if (unusedCount.trim().length() == 0 ) {
                titles.add("未使用");
            }else {
                titles.add("未使用" + "(" + unusedCount + ")");
            }
            if (usedCount.trim().length() != 0 && !usedCount.equals("0")) {
                titles.add("使用记录" + "(" + usedCount + ")");
            }else{
                titles.add("使用记录");
            }
        }

        // Both lists must be filled before this point, since the adapter is created from them
        // here.
        adapter = new TabPagerAdapter(getSupportFragmentManager(), fragments, titles);
        viewPager.setAdapter(adapter);

        // Registered only after adapter exists, because onReceive calls
        // adapter.notifyDataSetChanged.
        receiver = new UpdateTitleReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_UPDATE_TITLE);
        registerReceiver(receiver, intentFilter);


        // Runs after setAdapter so the tabs can be built from the adapter's pages.
        tabLayout.setupWithViewPager(viewPager);
    }

    public static final String ACTION_UPDATE_TITLE = "com.yhb.action.updatetitle";
    private UpdateTitleReceiver receiver;

    public class UpdateTitleReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_UPDATE_TITLE)) {
                // The extra leftTitle always carries the unused count and rightTitle the used
                // count. The branches below place them by type, repeating the fragment order
                // chosen in onCreate so each title still matches its page.
                titles.clear();
                unusedCount = intent.getStringExtra("leftTitle");
                usedCount = intent.getStringExtra("rightTitle");
                //按 type 重建标签标题
                if(type == 1){
                    if (unusedCount.trim().length() != 0 && !unusedCount.equals("0")) {
                        titles.add("未使用" + "(" + unusedCount + ")");
                    }else{
                        titles.add("未使用");
                    }
                    if (usedCount.trim().length() != 0 && !usedCount.equals("0")) {
                        titles.add("使用记录" + "(" + usedCount + ")");
                    }else{
                        titles.add("使用记录");
                    }
                }else if(type == 2){

                    if (usedCount.trim().length() != 0 && !usedCount.equals("0")) {
                        titles.add("使用记录" + "(" + usedCount + ")");
                    }else {
                        titles.add("使用记录");
                    }
                    if (unusedCount.trim().length() != 0 && !unusedCount.equals("0")) {
                        titles.add("未使用" + "(" + unusedCount + ")");
                    }else {
                        titles.add("未使用");
                    }
                }else{
                    if (unusedCount.trim().length() != 0 && !unusedCount.equals("0")) {
                        titles.add("未使用" + "(" + unusedCount + ")");
                    }else {
                        titles.add("未使用");
                    }
                    if (usedCount.trim().length() != 0 && !usedCount.equals("0")) {
                        titles.add("使用记录" + "(" + usedCount + ")");
                    }else{
                        titles.add("使用记录");
                    }
                }
                // Called once titles again holds exactly two entries.
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Also makes investText clickable, routing its taps to onClick.
     */
    private void initViews() {

        tabLayout = (TabLayout) findViewById(R.id.couponTab);
        viewPager = (ViewPager) findViewById(R.id.couponVp);
        backLayout = (RelativeLayout) findViewById(R.id.back);
        investText = (TextView) findViewById(R.id.txt_touzi);
        investText.setOnClickListener(this);
    }

    /**
     * Moves the pager to the tapped tab. The TabLayoutOnPageChangeListener added in onCreate
     * handles the other direction, keeping the selected tab in step with swipes.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * The back area acts like the system back key, and investText opens AllProductActivity with
     * source "0".
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.txt_touzi:
                Intent intent = new Intent(CouponActivity.this, AllProductActivity.class);
                intent.putExtra("source", "0");
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // receiver stays null if onCreate never reached registration, and the check avoids
        // unregistering a receiver that was never registered.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }
}
