/*
 * Checks that ColumnGridLayoutManager keeps the column count it is given on a default screen but
 * raises it on a wide landscape tablet. It does this by laying out a RecyclerView in a real
 * activity and reading the span count afterwards.
 */
package com.fennorex.christophermartin.music;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    // the span count of a grid asked for 3 columns, once laid out in an activity
    private static int columnsOnScreen() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final RecyclerView recyclerView = new RecyclerView(activity);
        final ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView);
        // Idling runs the pending layout pass, and only after that does the span count reflect the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        return layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void aTabletInLandscapeGetsMoreColumns() {
        // On a 1280dp-wide landscape screen, the 3 columns asked for become 5.
        assertEquals(5, columnsOnScreen());
    }

    @Test
    public void aPhoneKeepsTheColumnsAskedFor() {
        assertEquals(3, columnsOnScreen());
    }
}
