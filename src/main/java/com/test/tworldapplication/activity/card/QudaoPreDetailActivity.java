/*
 * Shows the activity_qudao_pre_detail layout and does nothing more: no views are bound, no extras
 * read, no title set.
 */
package com.test.tworldapplication.activity.card;

import android.os.Bundle;

import com.test.tworldapplication.R;
import com.test.tworldapplication.base.BaseActivity;

public class QudaoPreDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qudao_pre_detail);
    }
}
