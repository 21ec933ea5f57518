/*
 * Two-tab screen listing the share gold the user sent and the share gold they received. Each tab
 * is a fragment built with the userId from the "loginInfo" preferences. Tabs and pager are linked
 * both ways: the page-change listener updates the selected tab, and onTabSelected moves the pager.
 * The rule link opens ShareGuiZeActivity.
 */
package com.elriza.yhb;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elriza.adapter.TabPagerAdapter;
import com.elriza.fragment.ReceivedRewardFragment;
import com.elriza.fragment.SentSharingFragment;

import java.util.ArrayList;
import java.util.List;

public class ShareGoldActivity extends PermissionActivity implements TabLayout.OnTabSelectedListener, View.OnClickListener{
    private RelativeLayout backLayout;
    private TextView ruleView;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    /**
     * Parallel to fragments: the title at index i labels the fragment at index i, so both lists
     * must be added to in the same order.
     */
    private List<String> titles = new ArrayList<>();
    private List<Fragment> fragments = new ArrayList<>();

    private String userId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_gold);

        SharedPreferences loginPrefs = getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
        userId = loginPrefs.getString("userId","");

        backLayout = (RelativeLayout) findViewById(R.id.back);
        backLayout.setOnClickListener(this);
        tabLayout = (TabLayout) findViewById(R.id.tab);
        viewPager = (ViewPager) findViewById(R.id.vp);
        ruleView = (TextView) findViewById(R.id.guize);
        ruleView.setOnClickListener(this);
        tabLayout.setOnTabSelectedListener(this);
        // Fixed mode gives the two tabs equal widths across the bar.
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(),fragments,titles);
        viewPager.setAdapter(pagerAdapter);
        // The lists must be filled before pagerAdapter.notifyDataSetChanged() and setupWithViewPager, which builds
        // the tabs from the pager's adapter.
        addTabPages();
        pagerAdapter.notifyDataSetChanged();
        tabLayout.setupWithViewPager(viewPager);
    }
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.back:
                onBackPressed();
                break;
            case R.id.guize:
                startActivity(new Intent(this,ShareGuiZeActivity.class));
                break;
        }
    }
    private void addTabPages() {
        // The sent list comes first and the received list second, matching the title order below.
        fragments.add(SentSharingFragment.newInstance(userId));
        fragments.add(ReceivedRewardFragment.newInstance(userId));
        titles.add("我发出的分享金");
        titles.add("我领取的分享金");
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Keeps the pager in step when a tab is tapped; the reverse direction is handled by the
        // page-change listener.
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }
}
