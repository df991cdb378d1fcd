/*
 * Fills a MyViewHolder's three view fields from its item view and clears them again: bind finds
 * each id under source, casts it to the field's widget type and stores it, while unbind sets the
 * same fields back to null.
 */
package com.test.tworldapplication.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.test.tworldapplication.R;

public class MyViewHolder$$ViewBinder<T extends com.test.tworldapplication.adapter.MyViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails, naming the field, when the id is missing under source.
    view = (View) finder.findRequiredView(source, R.id.imgItem, "field 'imgItem'");
    target.imgItem = (ImageView) finder.castView(view, R.id.imgItem, "field 'imgItem'");
    view = (View) finder.findRequiredView(source, R.id.tvItem, "field 'tvItem'");
    target.tvItem = (TextView) finder.castView(view, R.id.tvItem, "field 'tvItem'");
    view = (View) finder.findRequiredView(source, R.id.llhomeAdapter, "field 'llhomeAdapter'");
    target.llhomeAdapter = (LinearLayout) finder.castView(view, R.id.llhomeAdapter, "field 'llhomeAdapter'");
  }

  @Override public void unbind(T target) {
    target.imgItem = null;
    target.tvItem = null;
    target.llhomeAdapter = null;
  }
}
