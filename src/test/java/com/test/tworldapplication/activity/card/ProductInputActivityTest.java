/*
 * Robolectric tests of ProductInputActivity, opened with a Product extra. They check the product
 * fields shown and that an empty or ten-digit number is refused. A valid number opens a dialog:
 * tvSecond only closes it, while tvFirst closes it and finishes the screen. They also check that a
 * click made right after dismissing leaves the dialog hidden, and that the home menu item finishes
 * the screen.
 */
package com.test.tworldapplication.activity.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.test.tworldapplication.R;
import com.test.tworldapplication.entity.Product;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ProductInputActivityTest {
    private ProductInputActivity activity;

    @Before
    public void start() {
        // the last tap time is static: a new test's clock starts before an earlier test's taps
        ReflectionHelpers.setStaticField(com.test.tworldapplication.utils.Util.class, "lastClickTime", -800L);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductInputActivity.class)
                .putExtra("data", new Product("畅聊卡", "每月100分钟通话", "50"));
        activity = Robolectric.buildActivity(ProductInputActivity.class, intent).setup().get();
    }

    private void submit(String number) {
        // Idling one second before the click lets each submit count as a separate tap. The direct
        // click after the dismiss in the second test skips this wait on purpose.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.etNumber.setText(number);
        activity.findViewById(R.id.tvSubmit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheProductAndTheResultOfAValidNumber() {
        assertEquals("号码录入", activity.getTitle().toString());
        assertEquals("畅聊卡", activity.tvProductName.getText().toString());
        assertEquals("产品描述:  每月100分钟通话", activity.tvDetail.getText().toString());
        assertEquals("50元", activity.tvValue.getText().toString());
        submit("13800138000");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.tvSecond).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        submit("13800138000");
        dialog.findViewById(R.id.tvFirst).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusesAWrongNumberAndASecondTapAtOnce() {
        submit("");
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        submit("1380013800");
        // Robolectric resets ShadowDialog between tests, so null here means neither the empty nor
        // the ten-digit number opened a dialog.
        assertNull(ShadowDialog.getLatestDialog());
        submit("13800138000");
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.dismiss();
        // This click comes without the one-second idle that submit adds, so it follows the
        // previous tap at once and must not show the dialog again.
        activity.findViewById(R.id.tvSubmit).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theTitleBarBackClosesTheScreen() {
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
