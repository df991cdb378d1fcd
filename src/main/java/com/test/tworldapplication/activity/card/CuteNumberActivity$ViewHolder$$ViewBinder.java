/*
 * Fills CuteNumberActivity.ViewHolder's tvPhone and tvStatus from a view tree by id and clears
 * both in unbind; no click handling is attached, and bind fails if either id is missing or not
 * castable to the field's type.
 */
package com.test.tworldapplication.activity.card;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.test.tworldapplication.R;

public class CuteNumberActivity$ViewHolder$$ViewBinder<T extends CuteNumberActivity.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tvPhone, "field 'tvPhone'");
    target.tvPhone = finder.castView(view, R.id.tvPhone, "field 'tvPhone'");
    view = finder.findRequiredView(source, R.id.tvStatus, "field 'tvStatus'");
    target.tvStatus = finder.castView(view, R.id.tvStatus, "field 'tvStatus'");
  }

  @Override public void unbind(T target) {
    target.tvPhone = null;
    target.tvStatus = null;
  }
}
