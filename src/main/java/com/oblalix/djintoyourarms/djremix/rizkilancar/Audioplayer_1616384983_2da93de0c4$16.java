package com.oblalix.djintoyourarms.djremix.rizkilancar;

/**
 * Track-fetch callback tied to the activity and item it was created with.
 */
final class Audioplayer_1616384983_2da93de0c4$16 implements TrackFetcher.TrackCallback {
    final Audioplayer_1616384983_2da93de0c4 activity;
    final AudioItem item;

    Audioplayer_1616384983_2da93de0c4$16(Audioplayer_1616384983_2da93de0c4 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        Audioplayer_1616384983_2da93de0c4.access$3300(this.activity, this.item, result);
    }
    
    /**
     * Any other code leaves errorMessage unchanged.
     */
    @Override
    public final void onError(final String s, final int n) {
        // Only error codes -3 and -1 keep their message.
        if (n == -3 || n == -1) {
            this.activity.errorMessage = s;
        }
    }
}
