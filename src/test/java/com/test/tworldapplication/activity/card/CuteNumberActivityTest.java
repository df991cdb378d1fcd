/*
 * Robolectric tests of CuteNumberActivity's number list and filter panel. Each test builds a fresh
 * activity, drives it only by clicking views through tap, and reads the shown numbers back through
 * listed. The first test checks the unfiltered list of ten and that tvCollection toggles both the
 * panel and the shadow view. The second test applies status, place and rule conditions one after
 * another, checks each filtered list and condition text, and then resets.
 */
package com.test.tworldapplication.activity.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;

import com.test.tworldapplication.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CuteNumberActivityTest {
    private CuteNumberActivity activity;

    @Before
    public void start() {
        // setup() runs create, start and resume, so the list and its adapter are already filled
        // before any test reads them.
        activity = Robolectric.buildActivity(CuteNumberActivity.class).setup().get();
    }

    private void tap(int id) {
        // Moves the main looper's clock forward 100 ms before each click and runs whatever is due
        // by then. The idle after the click runs what the click posted, so the assertions see
        // settled views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String listed() {
        ListAdapter adapter = activity.contentView.getAdapter();
        StringBuilder numbers = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each adapter item is a String array whose first element is the phone number. The
            // numbers are joined with spaces, so an empty list gives "".
            numbers.append(((String[]) adapter.getItem(i))[0]).append(' ');
        }
        return numbers.toString().trim();
    }

    @Test
    public void listsTheNumbersAndOpensAndClosesThePanel() {
        assertEquals(10, activity.contentView.getAdapter().getCount());
        View row = activity.contentView.getAdapter().getView(1, null, activity.contentView);
        assertEquals("13912345678", ((android.widget.TextView) row.findViewById(R.id.tvPhone)).getText().toString());
        assertEquals("已使用", ((android.widget.TextView) row.findViewById(R.id.tvStatus)).getText().toString());
        assertEquals(View.GONE, activity.llCondition.getVisibility());
        tap(R.id.tvCollection);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.filter_panel).getVisibility());
        assertEquals(View.VISIBLE, activity.shadowView.getVisibility());
        tap(R.id.tvCollection);
        assertEquals(View.GONE, activity.findViewById(R.id.filter_panel).getVisibility());
        assertEquals(View.GONE, activity.shadowView.getVisibility());
    }

    @Test
    public void combinesTheConditionsAndResetsThem() {
        tap(R.id.tvCollection);
        tap(R.id.tvActivation);
        tap(R.id.ll_address);
        tap(R.id.tvInquery);
        assertEquals("13800138888 18612121212 13656781234", listed());
        assertEquals("状态: 已激活", activity.tvCondition.getText().toString());
        assertEquals("归属地: 北京", activity.tvCondition1.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.filter_panel).getVisibility());

        tap(R.id.tvCollection);
        ((android.widget.EditText) activity.findViewById(R.id.etNumber)).setText("1212");
        // Four clicks on the rule choice, together with the number filter 1212, leave only
        // 18612121212 and make the rule text ABAB.
        for (int i = 0; i < 4; i++) {
            tap(R.id.ll_regular);
        }
        tap(R.id.tvInquery);
        assertEquals("18612121212", listed());
        assertEquals("归属地: 北京  规则: ABAB", activity.tvCondition1.getText().toString());

        tap(R.id.tvCollection);
        tap(R.id.tvUsed);
        tap(R.id.tvInquery);
        // Adding the used status to the number, place and rule conditions that are still set
        // matches nothing, so listed gives an empty string.
        assertEquals("", listed());

        tap(R.id.tvCollection);
        tap(R.id.tvReset);
        assertEquals(10, activity.contentView.getAdapter().getCount());
        assertEquals(View.GONE, activity.llCondition.getVisibility());
        assertTrue(activity.findViewById(R.id.tvAll).isSelected());
    }
}
