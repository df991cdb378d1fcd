/*
 * Inflates item_home without a parent and checks that MyViewHolder binds the inflated root as
 * llhomeAdapter and finds imgItem inside it. It also checks that tvItem carries the text 首页 that
 * the layout itself supplies.
 */
package com.test.tworldapplication.adapter;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.view.View;

import com.test.tworldapplication.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyViewHolderTest {
    @Test
    public void bindsTheViewsOfItsItemLayout() {
        View item = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.item_home, null);
        MyViewHolder holder = new MyViewHolder(item);
        assertEquals(item, holder.llhomeAdapter);
        assertEquals(item.findViewById(R.id.imgItem), holder.imgItem);
        assertEquals("首页", holder.tvItem.getText().toString());
    }
}
