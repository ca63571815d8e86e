package com.oblalix.djintoyourarms.djremix.rizkilancar;

final class Audioplayer_1616384983_2da93de0c4$17 implements InfoCallback {
    final Audioplayer_1616384983_2da93de0c4 activity;
    final AudioItem item;
    
    Audioplayer_1616384983_2da93de0c4$17(Audioplayer_1616384983_2da93de0c4 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audioplayer_1616384983_2da93de0c4.access$5300(this.activity);
        this.activity.trackTitle = this.item.title;
        // Without trackInfo, artist, album and year are blanked so that values from an earlier
        // track do not carry over.
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackYear = trackInfo.year;
        }
        else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        this.activity.trackComment = "";
        this.activity.trackUrl = this.item.url;
        Audioplayer_1616384983_2da93de0c4.access$5100(this.activity);
        // Set only after every field has been assigned, and before dialog 2 is shown.
        this.activity.trackInfoReady = true;
        Audioplayer_1616384983_2da93de0c4.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
