package com.elriza.adapter;

import android.support.v4.c.ad;

import com.aspsine.fragmentnavigator.c_2;

import java.util.List;

public class NavigatorAdapter implements c_2 {

    private List<ad> fragments;

    public NavigatorAdapter(List<ad> fragments) {
        this.fragments = fragments;
    }

    @Override
    public ad a(int index) {
        // index must be below a().
        return fragments.get(index);
    }

    @Override
    public String b(int index) {
        // The tag is the index as decimal text, so index 2 gives "2".
        return String.valueOf(index);
    }

    @Override
    public int a() {
        // fragments must be non-null here.
        return fragments.size();
    }
}
