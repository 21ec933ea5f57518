/*
 * Wires GestureLogin2Activity's back, lockPatternView and messageTv fields to the views with those
 * ids. bind looks each view up in source as a required view, casts it and assigns it to the
 * target. unbind sets the same three fields to null.
 */
package com.elriza.yhb;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.star.lockpattern.widget.LockPatternView;

public class GestureLogin2Activity$$ViewBinder<T extends com.elriza.yhb.GestureLogin2Activity> implements ButterKnife.ViewBinder<T> {

    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.back, "field 'back'");
        target.back = finder.castView(view, R.id.back, "field 'back'");
        view = finder.findRequiredView(source, R.id.lockPatternView, "field 'lockPatternView'");
        target.lockPatternView = finder.castView(view, R.id.lockPatternView, "field 'lockPatternView'");
        view = finder.findRequiredView(source, R.id.messageTv, "field 'messageTv'");
        target.messageTv = finder.castView(view, R.id.messageTv, "field 'messageTv'");
    }


    @Override
    public void unbind(T target) {
        // After unbind, the activity's view fields no longer hold the views.
        target.back = null;
        target.lockPatternView = null;
        target.messageTv = null;
    }

}
