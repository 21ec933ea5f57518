package com.elriza.myview;

import android.content.Context;
import android.util.AttributeSet;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * The app's pull-to-refresh list: the library's PullToRefreshListView (modes, refresh listeners,
 * onRefreshComplete, getRefreshableView) under the name the layouts and screens use.
 */
public class PullRefreshListView2 extends PullToRefreshListView {

    public PullRefreshListView2(Context context) {
        super(context);
    }

    public PullRefreshListView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
