/*
 * Hosts two tabbed pages for changing a bank card, each an ID card upload fragment built from the
 * userId and id extras of the starting intent. onCreate links the TabLayout and ViewPager in both
 * directions and fills the parallel titles and fragments lists. setupWithViewPager then rebuilds
 * the tabs from the adapter's page titles.
 */
package com.elriza.yhb;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.elriza.fragment.IdCardUploadFragment;
import com.elriza.fragment.IdCardUploadFragment2;

import java.util.ArrayList;
import java.util.List;

public class ChangeBankActivity extends PermissionActivity implements TabLayout.OnTabSelectedListener, View.OnClickListener {

    private RelativeLayout backLayout;

    private ViewPager viewPager;
    private BankPagerAdapter pagerAdapter;
    private TabLayout tabLayout;

    /**
     * Parallel lists: index n of titles labels the fragment at index n of fragments, and initTabs
     * is the only place that fills them.
     */
    private List<String> titles = new ArrayList<>();
    private List<Fragment> fragments = new ArrayList<>();

    private String userId;
    private String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_bank);

        initViews();

        userId = getIntent().getStringExtra("userId");
        // Read before initTabs, which passes both values to the fragment factories; called
        // earlier, the fragments would receive null.
        id = getIntent().getStringExtra("id");

        tabLayout.setOnTabSelectedListener(this);
        tabLayout.setTabMode(1);
        // Swipes update the selected tab and onTabSelected moves the pager, keeping the two in
        // step.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        pagerAdapter = new BankPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        initTabs();
        // The adapter was attached while both lists were still empty, so it is told the count has
        // changed.
        pagerAdapter.notifyDataSetChanged();

        // Must come after the lists are filled, because it creates the tabs from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * 初始化标签标题和对应页面
     */
    private void initTabs(){
        titles.add("原卡丢失换卡");
        titles.add("其他情况换卡");

        fragments.add(IdCardUploadFragment2.newInstance(userId,id));
        fragments.add(IdCardUploadFragment.newInstance(userId,id));
    }

    /**
     * 初始化控件
     */
    private void initViews(){
        backLayout = (RelativeLayout)findViewById(R.id.back);
        backLayout.setOnClickListener(this);
        tabLayout = (TabLayout)findViewById(R.id.tab);
        viewPager = (ViewPager)findViewById(R.id.vp);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.back:
                onBackPressed();
                break;
        }
    }

    class BankPagerAdapter extends FragmentPagerAdapter {

        public BankPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        /**
         * Left empty, so super.destroyItem is not called and pages that leave the pager's range
         * are not detached.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

        }

        @Override
        public int getCount() {
            return fragments == null ? 0 : fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (titles != null && !titles.isEmpty()){
                return titles.get(position);
            }
            return null;
        }
    }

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
}
