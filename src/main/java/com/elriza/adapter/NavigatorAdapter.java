/*
 * Serves a fixed list of fragments to the fragment navigator by index, and tags each fragment with
 * its index as a string.
 */
package com.elriza.adapter;

import android.support.v4.app.Fragment;

import com.aspsine.fragmentnavigator.FragmentNavigatorAdapter;

import java.util.List;

public class NavigatorAdapter implements FragmentNavigatorAdapter {

    private List<Fragment> fragments;

    public NavigatorAdapter(List<Fragment> fragments) {
        this.fragments = fragments;
    }

    @Override
    public Fragment onCreateFragment(int index) {
        // index must be below getCount().
        return fragments.get(index);
    }

    @Override
    public String getTag(int index) {
        // Index 2 gives the tag "2", so each position gets its own tag.
        return String.valueOf(index);
    }

    @Override
    public int getCount() {
        // The list has no null check here, so it must be non-null.
        return fragments.size();
    }
}
