/*
 * Creates RecyclerView layout managers: a vertical list that is not reversed, and a grid with a
 * span count of 2, which gives two columns under the default vertical orientation.
 */
package com.elriza.utils;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;

public class LayoutManagers {
    public static LinearLayoutManager createLinearLayoutManager(Context context) {
        return new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
    }

    public static GridLayoutManager createGridLayoutManager(Context context) {
        return new GridLayoutManager(context, 2);
    }
}
