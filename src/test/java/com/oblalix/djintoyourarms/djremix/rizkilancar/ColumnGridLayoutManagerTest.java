/*
 * Checks how ColumnGridLayoutManager picks its span count. A helper writes the auto-column
 * settings into the default shared preferences and attaches a RecyclerView 1000 px wide. It idles
 * the main looper so that layout runs, then returns the manager's span count. With auto columns
 * on, the count follows the laid-out width and the preferred width; with them off, the count given
 * to the constructor stays.
 */
package com.oblalix.djintoyourarms.djremix.rizkilancar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * Kept after the helper returns so that a test can detach and reattach the same view.
     */
    private RecyclerView recyclerView;

    private int spanCountInRecyclerView(boolean autoColumns, int preferredWidth, int columns) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // commit() writes synchronously, so the settings are in place before the view is attached
        // and laid out.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(GridSettings.KEY_AUTO_COLUMNS, autoColumns)
                .putInt(GridSettings.KEY_PREFERRED_GRID_WIDTH, preferredWidth)
                .commit();
        recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, columns);
        recyclerView.setLayoutManager(layoutManager);
        // Attached with no width yet: the manager waits for the layout to choose.
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(1000, 500));
        // Runs the pending layout pass; the width check below proves that it ran.
        shadowOf(Looper.getMainLooper()).idle();
        // Every expected count in the tests assumes exactly 1000 px of width.
        assertEquals(1000, recyclerView.getWidth());
        return layoutManager.getSpanCount();
    }

    @Test
    public void autoColumnsPickTheCountWhoseWidthIsNearestThePreferredOne() {
        // 1000 / 4 = 250 is nearest 240; 1000 / 5 = 200 and 1000 / 3 = 333 are further.
        assertEquals(4, spanCountInRecyclerView(true, 240, 1));
        // 1000 / 6 = 166 is nearest 160.
        assertEquals(6, spanCountInRecyclerView(true, 160, 1));
        // Attached again, as after a reattach, it still starts from the given count of 1.
        ViewGroup parent = (ViewGroup) recyclerView.getParent();
        parent.removeView(recyclerView);
        parent.addView(recyclerView, new ViewGroup.LayoutParams(1000, 500));
        // Lets the layout after the reattach run before the count is read again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount());
    }

    @Test
    public void withoutAutoColumnsTheGivenCountStays() {
        // With auto columns on, a preferred width of 160 would give 6 columns (1000 / 6 = 166).
        // Switched off, the given 3 stays.
        assertEquals(3, spanCountInRecyclerView(false, 160, 3));
    }
}
