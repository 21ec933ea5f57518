/*
 * Gives every RecyclerView item fixed bottom, left and right offsets in pixels, and adds a top
 * offset only above the item at adapter position 0.
 */
package com.elriza.utils;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private int topSpace;
    private int bottomSpace;
    private int leftSpace;
    private int rightSpace;

    public SpaceItemDecoration(int topSpace,int bottomSpace,int leftSpace,int rightSpace)
    {
        super();
        this.topSpace = topSpace;
        this.bottomSpace = bottomSpace;
        this.leftSpace = leftSpace;
        this.rightSpace = rightSpace;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        // Only the first item gets a top gap, so a gap between neighbours comes from one item's
        // bottom offset rather than two offsets stacked.
        if(parent.getChildAdapterPosition(view) == 0)  outRect.top=topSpace;

        outRect.bottom=bottomSpace;
        outRect.left=leftSpace;
        outRect.right=rightSpace;
    }
}
