/*
 * Wires CuteNumberActivity's layout into its fields: bind looks up nine views by id in source,
 * casts each one to its field's declared type and assigns it, then attaches a debounced click
 * listener to tvCollection that calls the activity's no-argument onClick. unbind clears the same
 * nine fields, so bind must run before any of them is read, and they read as null again after
 * unbind.
 */
package com.test.tworldapplication.activity.card;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import c.springviewlibrary.widget.SpringView;

import com.test.tworldapplication.R;

public class CuteNumberActivity$$ViewBinder<T extends CuteNumberActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with this description in its message if the id is absent, so every
    // view listed in bind must exist in the bound layout.
    view = finder.findRequiredView(source, R.id.tvCollection, "field 'tvCollection' and method 'onClick'");
    target.tvCollection = finder.castView(view, R.id.tvCollection, "field 'tvCollection'");
    // The debouncing listener suppresses rapid repeat clicks, so a quick double tap on
    // tvCollection does not run onClick twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick();
      }
    });
    view = finder.findRequiredView(source, R.id.ll_condition, "field 'llCondition'");
    target.llCondition = finder.castView(view, R.id.ll_condition, "field 'llCondition'");
    view = finder.findRequiredView(source, R.id.vLine0, "field 'vLine0'");
    // vLine0, vLine and shadowView are stored as plain View, so no cast is done and any view type
    // with these ids is accepted.
    target.vLine0 = view;
    view = finder.findRequiredView(source, R.id.vLine, "field 'vLine'");
    target.vLine = view;
    view = finder.findRequiredView(source, R.id.tvCondition1, "field 'tvCondition1'");
    target.tvCondition1 = finder.castView(view, R.id.tvCondition1, "field 'tvCondition1'");
    view = finder.findRequiredView(source, R.id.tvCondition, "field 'tvCondition'");
    target.tvCondition = finder.castView(view, R.id.tvCondition, "field 'tvCondition'");
    view = finder.findRequiredView(source, R.id.content_view, "field 'contentView'");
    target.contentView = finder.castView(view, R.id.content_view, "field 'contentView'");
    view = finder.findRequiredView(source, R.id.springview, "field 'springView'");
    target.springView = finder.castView(view, R.id.springview, "field 'springView'");
    view = finder.findRequiredView(source, R.id.shadow_view, "field 'shadowView'");
    target.shadowView = view;
  }

  /**
   * Only the fields are cleared; the click listener set in bind stays attached to the tvCollection
   * view itself.
   */
  @Override public void unbind(T target) {
    target.tvCollection = null;
    target.llCondition = null;
    target.vLine0 = null;
    target.vLine = null;
    target.tvCondition1 = null;
    target.tvCondition = null;
    target.contentView = null;
    target.springView = null;
    target.shadowView = null;
  }
}
