/*
 * Loads comma-separated lines from a raw resource into numbers, then keeps in shown only the lines
 * that pass Holder's applied conditions, and the adapter draws shown. The panel's controls change
 * only what the panel displays; the query control copies them into Holder's fields and refilters,
 * while reset clears both the panel and the fields. applyFilter also writes the applied conditions
 * into two text rows and hides any row that is empty. holder must be built before applyFilter
 * runs, because matches and the two describe methods read its fields.
 */
package com.test.tworldapplication.activity.card;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import c.springviewlibrary.widget.SpringView;

import com.test.tworldapplication.R;
import com.test.tworldapplication.base.BaseActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The cute (pretty) numbers on sale, with a filter panel: status, digits, address and rule.
 */
public class CuteNumberActivity extends BaseActivity {
    @Bind(R.id.tvCollection)
    TextView tvCollection;
    @Bind(R.id.ll_condition)
    LinearLayout llCondition;
    @Bind(R.id.vLine0)
    View vLine0;
    @Bind(R.id.vLine)
    View vLine;
    @Bind(R.id.tvCondition1)
    TextView tvCondition1;
    @Bind(R.id.tvCondition)
    TextView tvCondition;
    @Bind(R.id.content_view)
    ListView contentView;
    @Bind(R.id.springview)
    SpringView springView;
    @Bind(R.id.shadow_view)
    View shadowView;

    /**
     * Built in onCreate from the panel view, so its bound controls are looked up inside
     * filterPanel.
     */
    private Holder holder;
    private View filterPanel;
    /** Each number: number, status, address, rule. */
    private final List<String[]> numbers = new ArrayList<String[]>();
    /**
     * A subset of numbers kept in file order; it is what the adapter counts and draws, and
     * applyFilter rebuilds it each time.
     */
    private final List<String[]> shown = new ArrayList<String[]>();
    private final NumberAdapter adapter = new NumberAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cute_number);
        ButterKnife.bind(this);
        setBackGroundTitle("靓号", false);
        filterPanel = findViewById(R.id.filter_panel);
        holder = new Holder(filterPanel);
        // An IOException is only printed, and the screen still opens with whatever lines were read
        // before it.
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    getResources().openRawResource(R.raw.cute_numbers), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().length() > 0) {
                    // Lines are trimmed and blank ones dropped; matches and choices read columns 0
                    // to 3 of each split.
                    numbers.add(line.trim().split(","));
                }
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        contentView.setAdapter(adapter);
        // reset followed by applyFilter starts with every condition cleared, so shown first holds
        // every line.
        holder.reset();
        applyFilter();
    }

    @OnClick(R.id.tvCollection)
    public void onClick() {
        // The same control opens the panel when it is hidden and closes it when it is visible.
        showPanel(filterPanel.getVisibility() != View.VISIBLE);
    }

    /**
     * The shadow view is shown and hidden together with the panel.
     */
    private void showPanel(boolean show) {
        filterPanel.setVisibility(show ? View.VISIBLE : View.GONE);
        shadowView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** The conditions in force go to the list and to the condition bar. */
    private void applyFilter() {
        // Rebuilt from scratch each time, so no earlier filter leaves lines behind.
        shown.clear();
        for (String[] number : numbers) {
            if (holder.matches(number)) {
                shown.add(number);
            }
        }
        adapter.notifyDataSetChanged();
        String condition = holder.describeStatusAndDigits();
        String condition1 = holder.describeAddressAndRule();
        tvCondition.setText(condition);
        tvCondition1.setText(condition1);
        tvCondition.setVisibility(condition.length() > 0 ? View.VISIBLE : View.GONE);
        tvCondition1.setVisibility(condition1.length() > 0 ? View.VISIBLE : View.GONE);
        // The bar holding both rows is visible only when at least one of them has text.
        llCondition.setVisibility(condition.length() + condition1.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /** The choices the numbers themselves offer in one column, "不限" first. */
    private List<String> choices(int column) {
        // Choices appear in first-seen order after the "any" string, with duplicates dropped; for
        // example, column values X, Y, X give any, X, Y. Every call scans the whole list again.
        List<String> choices = new ArrayList<String>();
        choices.add(getString(R.string.any));
        for (String[] number : numbers) {
            if (!choices.contains(number[column])) {
                choices.add(number[column]);
            }
        }
        return choices;
    }

    /** The filter panel. */
    class Holder {
        @Bind(R.id.tvAll)
        TextView tvAll;
        @Bind(R.id.tvActivation)
        TextView tvActivation;
        @Bind(R.id.tvUsed)
        TextView tvUsed;
        @Bind(R.id.etNumber)
        EditText etNumber;
        @Bind(R.id.tvAddress)
        TextView tvAddress;
        @Bind(R.id.ll_address)
        LinearLayout llAddress;
        @Bind(R.id.tvRegular)
        TextView tvRegular;
        @Bind(R.id.ll_regular)
        LinearLayout llRegular;

        /** The applied conditions; null status, address or rule means any. */
        private String status;
        private String digits = "";
        private String address;
        private String rule;

        Holder(View view) {
            ButterKnife.bind(this, view);
        }

        /**
         * Tapping a status control or an address or rule row changes only the panel; nothing is
         * filtered until the query control copies the panel into the fields.
         */
        @OnClick({R.id.tvAll, R.id.tvActivation, R.id.tvUsed, R.id.ll_address, R.id.ll_regular, R.id.tvInquery, R.id.tvReset})
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tvAll:
                case R.id.tvActivation:
                case R.id.tvUsed:
                    // Exactly one of the three status controls stays selected. tvAll means no
                    // status condition, because the query step maps it to null.
                    tvAll.setSelected(view == tvAll);
                    tvActivation.setSelected(view == tvActivation);
                    tvUsed.setSelected(view == tvUsed);
                    break;
                case R.id.ll_address:
                    next(tvAddress, choices(2));
                    break;
                case R.id.ll_regular:
                    next(tvRegular, choices(3));
                    break;
                case R.id.tvInquery:
                    // The status condition is the selected control's own text, which must equal
                    // column 1 of a line for that line to match.
                    status = tvActivation.isSelected() ? tvActivation.getText().toString()
                            : tvUsed.isSelected() ? tvUsed.getText().toString() : null;
                    // digits is a substring test on the number, so an empty entry matches every
                    // number.
                    digits = etNumber.getText().toString().trim();
                    address = chosen(tvAddress);
                    rule = chosen(tvRegular);
                    applyFilter();
                    showPanel(false);
                    break;
                // Reset clears the panel and the applied conditions and refilters, but unlike the
                // query control it leaves the panel open.
                case R.id.tvReset:
                    reset();
                    applyFilter();
                    break;
            }
        }

        /** Each tap on an address or rule row moves to its next choice. */
        private void next(TextView view, List<String> choices) {
            // With choices any, X, Y, taps go any, X, Y, then back to any. Text that is not among
            // the choices gives index -1 and moves the row to choices[0], the "any" entry.
            int index = choices.indexOf(view.getText().toString());
            view.setText(choices.get((index + 1) % choices.size()));
        }

        private String chosen(TextView view) {
            String text = view.getText().toString();
            // Showing the "any" text means no condition, so it is returned as null.
            return text.equals(getString(R.string.any)) ? null : text;
        }

        void reset() {
            tvAll.setSelected(true);
            tvActivation.setSelected(false);
            tvUsed.setSelected(false);
            etNumber.setText("");
            tvAddress.setText(R.string.any);
            tvRegular.setText(R.string.any);
            status = null;
            digits = "";
            address = null;
            rule = null;
        }

        /**
         * All four conditions must hold; a null condition and an empty digits both pass every
         * line.
         */
        boolean matches(String[] number) {
            return number[0].contains(digits) && (status == null || status.equals(number[1]))
                    && (address == null || address.equals(number[2])) && (rule == null || rule.equals(number[3]));
        }

        String describeStatusAndDigits() {
            // Status S with digits 88 gives "状态: S  包含: 88". With no digits, trim removes the
            // trailing spaces, leaving "状态: S".
            String text = status == null ? "" : "状态: " + status + "  ";
            return (text + (digits.length() == 0 ? "" : "包含: " + digits)).trim();
        }

        String describeAddressAndRule() {
            // Built the same way as the status and digits row, from address and rule.
            String text = address == null ? "" : "归属地: " + address + "  ";
            return (text + (rule == null ? "" : "规则: " + rule)).trim();
        }
    }

    class NumberAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return shown.size();
        }

        @Override
        public Object getItem(int position) {
            return shown.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row reuses the ViewHolder stored in its tag, so the two text views are
            // bound only when a row is first inflated. Only columns 0 and 1 are shown.
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_cute_number, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.tvPhone.setText(shown.get(position)[0]);
            viewHolder.tvStatus.setText(shown.get(position)[1]);
            return convertView;
        }
    }

    /**
     * Being static, it holds no reference to the activity.
     */
    static class ViewHolder {
        @Bind(R.id.tvPhone)
        TextView tvPhone;
        @Bind(R.id.tvStatus)
        TextView tvStatus;

        ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
