/*
 * Connects ProductInputActivity's five view fields and its submit handler to views found in the
 * given source through ButterKnife's Finder. Fields are filled in one by one in bind, and unbind
 * clears them again, so the activity's fields are only usable between the two calls.
 */
package com.test.tworldapplication.activity.card;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.test.tworldapplication.R;

public class ProductInputActivity$$ViewBinder<T extends ProductInputActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted description when the id is absent, so a layout
    // lacking any one of these views stops binding.
    view = finder.findRequiredView(source, R.id.etNumber, "field 'etNumber'");
    target.etNumber = finder.castView(view, R.id.etNumber, "field 'etNumber'");
    view = finder.findRequiredView(source, R.id.imgProduct, "field 'imgProduct'");
    target.imgProduct = finder.castView(view, R.id.imgProduct, "field 'imgProduct'");
    view = finder.findRequiredView(source, R.id.tvProductName, "field 'tvProductName'");
    target.tvProductName = finder.castView(view, R.id.tvProductName, "field 'tvProductName'");
    view = finder.findRequiredView(source, R.id.tvDetail, "field 'tvDetail'");
    target.tvDetail = finder.castView(view, R.id.tvDetail, "field 'tvDetail'");
    view = finder.findRequiredView(source, R.id.tvValue, "field 'tvValue'");
    target.tvValue = finder.castView(view, R.id.tvValue, "field 'tvValue'");
    // The submit view gets only a click listener, not a field, which is why unbind has nothing to
    // clear for it.
    view = finder.findRequiredView(source, R.id.tvSubmit, "method 'onClick'");
    // DebouncingOnClickListener drops clicks that come in quick succession before forwarding to
    // the activity's onClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick();
      }
    });
  }

  /**
   * Only the five fields are nulled; the listener attached in bind stays on the submit view.
   */
  @Override public void unbind(T target) {
    target.etNumber = null;
    target.imgProduct = null;
    target.tvProductName = null;
    target.tvDetail = null;
    target.tvValue = null;
  }
}
