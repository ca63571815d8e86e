/*
 * Checks that binding a CustomCheckboxPreference clears the single-line setting on the title view,
 * the one with id android.R.id.title, and allows it more than one line.
 */
package com.oblalix.djintoyourarms.djremix.rizkilancar;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void boundTitleIsLeftMultiLine() {
        Context context = RuntimeEnvironment.getApplication();
        LinearLayout item = new LinearLayout(context);
        TextView title = new TextView(context);
        title.setId(android.R.id.title);
        // Starting single-line makes the asserts show a change made by the bind.
        title.setSingleLine(true);
        item.addView(title);

        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A long title that may wrap over several lines");
        // The test holder wraps the bare layout, so the bind finds the title by its id.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(item));

        assertFalse(title.isSingleLine());
        assertTrue(title.getMaxLines() > 1);
    }
}
