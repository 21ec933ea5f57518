/*
 * Binds ZhiChiActivity's annotated fields and click handler. bind finds the back and rv_yhk views
 * in source, casts them, stores them on target and sends clicks on back to onClickBack. unbind
 * clears both fields.
 */
package com.elriza.yhb;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class ZhiChiActivity$$ViewBinder<T extends ZhiChiActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.back, "field 'back' and method 'onClickBack'");
    target.back = (RelativeLayout) finder.castView(view, R.id.back, "field 'back'");
    // DebouncingOnClickListener ignores rapid repeat clicks, so onClickBack is not run several
    // times by one burst of taps.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickBack();
      }
    });
    target.rv_Yhk = (RecyclerView) finder.castView((View) finder.findRequiredView(source, R.id.rv_yhk, "field 'rv_Yhk'"), R.id.rv_yhk, "field 'rv_Yhk'");
  }

  @Override public void unbind(T target) {
    target.back = null;
    target.rv_Yhk = null;
  }
}
