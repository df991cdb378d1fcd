/*
 * Builds QudaoPreDetailActivity through Robolectric and checks that the first child of the content
 * frame is a TextView showing the qudao_detail string. If that child is any other kind of view,
 * the cast throws a ClassCastException.
 */
package com.test.tworldapplication.activity.card;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import com.test.tworldapplication.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QudaoPreDetailActivityTest {
    @Test
    public void opensOnItsLayout() {
        QudaoPreDetailActivity activity = Robolectric.buildActivity(QudaoPreDetailActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(activity.getString(R.string.qudao_detail), ((TextView) content.getChildAt(0)).getText().toString());
    }
}
