package com.test.tworldapplication.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.test.tworldapplication.R;

/**
 * The result of a submit, with two buttons wired to the caller's listeners.
 */
public class BuyFlagResultDialog extends Dialog {

    public BuyFlagResultDialog(Context context, View.OnClickListener first, View.OnClickListener second, int theme) {
        super(context, theme);
        setContentView(R.layout.dialog_buy_flag_result);
        findViewById(R.id.tvFirst).setOnClickListener(first);
        findViewById(R.id.tvSecond).setOnClickListener(second);
    }
}
