/*
 * Holds one RecyclerView item's image, text and container views, which the constructor binds from
 * the item view through ButterKnife.
 */
package com.test.tworldapplication.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.test.tworldapplication.R;

/**
 * ViewHolder for the RecyclerView items.
 */

class MyViewHolder extends RecyclerView.ViewHolder {
    @Bind(R.id.imgItem)
    ImageView imgItem;
    @Bind(R.id.tvItem)
    TextView tvItem;
    @Bind(R.id.llhomeAdapter)
    LinearLayout llhomeAdapter;

    public MyViewHolder(View itemView) {
        super(itemView);
        // Fills the three @Bind fields from itemView; without this call they stay null.
        ButterKnife.bind(this, itemView);
    }

}
