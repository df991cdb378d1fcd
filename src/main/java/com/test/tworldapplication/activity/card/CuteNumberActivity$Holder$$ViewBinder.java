/*
 * Binds CuteNumberActivity.Holder to a view tree: bind finds each id in source, stores eight of
 * the views in the holder's fields, and routes clicks on seven of them to the single
 * onClick(View). unbind nulls those eight fields afterwards. etNumber, tvAddress and tvRegular get
 * no listener.
 */
package com.test.tworldapplication.activity.card;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.test.tworldapplication.R;

public class CuteNumberActivity$Holder$$ViewBinder<T extends CuteNumberActivity.Holder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tvAll, "field 'tvAll' and method 'onClick'");
    target.tvAll = finder.castView(view, R.id.tvAll, "field 'tvAll'");
    // p0 is the clicked view, passed straight through so that the shared onClick can tell the
    // buttons apart, for example by the view's id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.tvActivation, "field 'tvActivation' and method 'onClick'");
    target.tvActivation = finder.castView(view, R.id.tvActivation, "field 'tvActivation'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.tvUsed, "field 'tvUsed' and method 'onClick'");
    target.tvUsed = finder.castView(view, R.id.tvUsed, "field 'tvUsed'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // etNumber, tvAddress and tvRegular are only looked up and cast, with no click handling, yet a
    // missing id still makes the whole bind fail.
    view = finder.findRequiredView(source, R.id.etNumber, "field 'etNumber'");
    target.etNumber = finder.castView(view, R.id.etNumber, "field 'etNumber'");
    view = finder.findRequiredView(source, R.id.tvAddress, "field 'tvAddress'");
    target.tvAddress = finder.castView(view, R.id.tvAddress, "field 'tvAddress'");
    // The listener is placed on the ll_address container, not on tvAddress, so the click arrives
    // at onClick as the container view.
    view = finder.findRequiredView(source, R.id.ll_address, "field 'llAddress' and method 'onClick'");
    target.llAddress = finder.castView(view, R.id.ll_address, "field 'llAddress'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.tvRegular, "field 'tvRegular'");
    target.tvRegular = finder.castView(view, R.id.tvRegular, "field 'tvRegular'");
    view = finder.findRequiredView(source, R.id.ll_regular, "field 'llRegular' and method 'onClick'");
    target.llRegular = finder.castView(view, R.id.ll_regular, "field 'llRegular'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // tvInquery and tvReset are looked up only to receive click listeners; no field holds them,
    // which is why unbind has nothing to clear for them.
    view = finder.findRequiredView(source, R.id.tvInquery, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.tvReset, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  /**
   * Nulling the fields drops the holder's references to the views; the listeners set in bind
   * remain on the views themselves.
   */
  @Override public void unbind(T target) {
    target.tvAll = null;
    target.tvActivation = null;
    target.tvUsed = null;
    target.etNumber = null;
    target.tvAddress = null;
    target.llAddress = null;
    target.tvRegular = null;
    target.llRegular = null;
  }
}
