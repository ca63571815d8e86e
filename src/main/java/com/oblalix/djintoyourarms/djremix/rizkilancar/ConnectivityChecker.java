package com.oblalix.djintoyourarms.djremix.rizkilancar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Hears android.net.conn.CONNECTIVITY_CHANGE (registered in the manifest) and keeps the last state.
 */
public class ConnectivityChecker extends BroadcastReceiver {

    private static volatile boolean connected = true;

    /**
     * True until a broadcast says there is no connectivity.
     */
    public static boolean isConnected() {
        return connected;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        connected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    }
}
