/*
 * Wires GestureLoginActivity's lockPatternIndicator, lockPatternView, messageTv and
 * forgetGestureBtn fields to their views, using the id names as they stand. Each view is looked up
 * in source as a required view and cast to the field's type. The forget button also gets a click
 * listener that calls the activity's forgetGesturePasswrod. unbind sets the four fields to null.
 */
package com.elriza.yhb;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.star.lockpattern.widget.LockPatternView;

public class GestureLoginActivity$$ViewBinder<T extends com.elriza.yhb.GestureLoginActivity> implements ButterKnife.ViewBinder<T> {

    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.lockPatterIndicator, "field 'lockPatternIndicator'");
        target.lockPatternIndicator = finder.castView(view, R.id.lockPatterIndicator, "field 'lockPatternIndicator'");
        view = finder.findRequiredView(source, R.id.lockPatternView, "field 'lockPatternView'");
        target.lockPatternView = finder.castView(view, R.id.lockPatternView, "field 'lockPatternView'");
        view = finder.findRequiredView(source, R.id.messageTv, "field 'messageTv'");
        target.messageTv = finder.castView(view, R.id.messageTv, "field 'messageTv'");
        view = finder.findRequiredView(source, R.id.forgetGestureBtn, "field 'forgetGestureBtn' and method 'forgetGesturePasswrod'");
        target.forgetGestureBtn = finder.castView(view, R.id.forgetGestureBtn, "field 'forgetGestureBtn'");
        // The debouncing listener drops clicks that follow too closely on an earlier one, so a
        // double tap opens the logout dialog only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(android.view.View p0) {
                target.forgetGesturePasswrod();
            }
        });
    }


    @Override
    public void unbind(T target) {
        // Only the fields are cleared; the button's listener stays set.
        target.lockPatternIndicator = null;
        target.lockPatternView = null;
        target.messageTv = null;
        target.forgetGestureBtn = null;
    }

}
