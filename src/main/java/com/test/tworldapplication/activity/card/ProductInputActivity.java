/*
 * Shows a product received through the starting intent and collects a phone number for it.
 * onCreate sets the layout, binds views, reads the product and then calls initView, which needs
 * both the bound views and the product. On submit, a repeat-click check and an 11-character length
 * check come first, and only then is the dialog shown. The dialog's first button closes it and
 * finishes through AppManager; its second only closes it.
 */
package com.test.tworldapplication.activity.card;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.test.tworldapplication.R;
import com.test.tworldapplication.base.BaseActivity;
import com.test.tworldapplication.entity.Product;
import com.test.tworldapplication.utils.Util;
import com.test.tworldapplication.view.BuyFlagResultDialog;

import wintone.passport.sdk.utils.AppManager;

public class ProductInputActivity extends BaseActivity {
    @Bind(R.id.etNumber)
    EditText etNumber;
    private Product product;
    BuyFlagResultDialog buyResultDialog;
    @Bind(R.id.imgProduct)
    ImageView imgProduct;
    @Bind(R.id.tvProductName)
    TextView tvProductName;
    @Bind(R.id.tvDetail)
    TextView tvDetail;
    @Bind(R.id.tvValue)
    TextView tvValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_input);
        ButterKnife.bind(this);
        setBackGroundTitle("号码录入", true);
        // initView reads this product right away, so the intent must carry a Product under the
        // "data" key.
        product = (Product) getIntent().getSerializableExtra("data");
        initView();
    }

    private void initView() {
        tvProductName.setText(product.getTitle());
        tvDetail.setText("产品描述:  " + product.getDetail());
        tvValue.setText(product.getMoney() + "元");
        // Built once here and reused for every submit, so repeated valid submits show the same
        // dialog instance.
        buyResultDialog = new BuyFlagResultDialog(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyResultDialog.dismiss();
                // After dismissing, the finish goes through AppManager rather than this activity's
                // own finish, followed by the zoom transition.
                AppManager.getAppManager().finishActivity();
                overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyResultDialog.dismiss();
            }
        }, R.style.BuyDialog);
    }

    @OnClick(R.id.tvSubmit)
    public void onClick() {
        // This check comes on top of the binder's debounce.
        if (Util.isFastDoubleClick()) {
            return;
        }
        String phone = etNumber.getText().toString();
        // A mobile number must be exactly 11 digits
        if (phone.equals("") || phone.length() != 11) {
            Util.createToast(this, "请输入正确的手机号码");
        } else {
            buyResultDialog.show();
        }
    }
}
