package com.oblalix.djintoyourarms.djremix.rizkilancar;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * Grid settings kept in the app's default shared preferences, with their defaults in code.
 */
final class GridSettings {

    static final String KEY_AUTO_COLUMNS = "auto_columns";
    static final String KEY_PREFERRED_GRID_WIDTH = "preferred_grid_width";

    private static final boolean DEFAULT_AUTO_COLUMNS = true;
    private static final int DEFAULT_PREFERRED_GRID_WIDTH_DP = 160;

    private GridSettings() {
    }

    static boolean isAutoColumns(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_AUTO_COLUMNS, DEFAULT_AUTO_COLUMNS);
    }

    /**
     * In pixels. The default is DEFAULT_PREFERRED_GRID_WIDTH_DP at the screen's density.
     */
    static int getPreferredGridWidth(Context context) {
        int defaultWidth = Math.round(DEFAULT_PREFERRED_GRID_WIDTH_DP * context.getResources().getDisplayMetrics().density);
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_PREFERRED_GRID_WIDTH, defaultWidth);
    }
}
