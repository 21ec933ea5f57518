/*
 * Shows income details for the item named by the "fpid" Intent extra as two swipeable tabs,
 * principal income and coupon income. onCreate reads the saved userId and token and links the
 * TabLayout and ViewPager so each follows the other. It then fills the fragment and title lists
 * that the TabPagerAdapter was built with.
 */
package com.elriza.yhb;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;

import com.elriza.adapter.TabPagerAdapter;
import com.elriza.fragment.CouponIncomeFragment;
import com.elriza.fragment.PrincipalIncomeFragment;

import java.util.ArrayList;
import java.util.List;

public class ShouYIMingXiActivity extends PermissionActivity implements TabLayout.OnTabSelectedListener, View.OnClickListener {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * titles and fragments are parallel lists shared with the adapter; index i of each describes
     * the same page.
     */
    private List<String> titles = new ArrayList<>();
    private List<Fragment> fragments = new ArrayList<>();
    private TabPagerAdapter adapter;
    private String token, userId, fpid;
    private RelativeLayout backLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shou_yiming_xi);
        initViews();
        token = getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("token", "");
        userId = getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("userId", "");
        fpid = getIntent().getStringExtra("fpid");
        tabLayout.setOnTabSelectedListener(this);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        adapter = new TabPagerAdapter(getSupportFragmentManager(), fragments, titles);
        viewPager.setAdapter(adapter);
        // The pages are added after the adapter is set, so notifyDataSetChanged is needed for the
        // pager to see them. addTabPages must also come after userId and token are read, because
        // it passes both to the fragments.
        addTabPages();
        adapter.notifyDataSetChanged();
        // setupWithViewPager runs last, so the tabs it builds take their text from the adapter's
        // filled titles.
        tabLayout.setupWithViewPager(viewPager);
    }

    private void addTabPages() {
        fragments.add(PrincipalIncomeFragment.newInstance(userId, fpid, token));
        fragments.add(CouponIncomeFragment.newInstance(userId, fpid, token));
        titles.add("本金收益");
        titles.add("礼券收益");
    }

    private void initViews() {
        backLayout = (RelativeLayout) findViewById(R.id.back);
        backLayout.setOnClickListener(this);
        tabLayout = (TabLayout) findViewById(R.id.earningTab);
        viewPager = (ViewPager) findViewById(R.id.earningVp);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // A tab tap moves the pager, and the page-change listener added in onCreate moves the tab
        // selection when the user swipes.
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }
}
