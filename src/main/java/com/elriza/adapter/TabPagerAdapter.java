/*
 * Pages a list of fragments in a ViewPager, with optional tab titles taken by position from a
 * parallel list.
 */
package com.elriza.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {

    List<Fragment> fragments;
    List<String> titles;

    public TabPagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments, List<String> titles) {
        super(fragmentManager);
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        // position must be below getCount(), the fragment count.
        return fragments.get(position);
    }

    /**
     * Does not call super, so a page that moves out of range stays attached and is not detached by
     * the pager.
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
        // Null or empty titles give no title; otherwise titles needs an entry for every position.
        return titles == null || titles.isEmpty() ? null : titles.get(position);
    }
}
