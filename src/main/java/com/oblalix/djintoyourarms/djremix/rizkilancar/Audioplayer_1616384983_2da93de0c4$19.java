package com.oblalix.djintoyourarms.djremix.rizkilancar;

import android.widget.Toast;

final class Audioplayer_1616384983_2da93de0c4$19 implements Runnable {
    final Audioplayer_1616384983_2da93de0c4 activity;
    
    Audioplayer_1616384983_2da93de0c4$19(final Audioplayer_1616384983_2da93de0c4 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
}
