package com.oblalix.djintoyourarms.djremix.rizkilancar;

final class Audioplayer_1616384983_2da93de0c4$18 implements Runnable {
    final Audioplayer_1616384983_2da93de0c4 activity;
    final AudioItem item;
    
    Audioplayer_1616384983_2da93de0c4$18(final Audioplayer_1616384983_2da93de0c4 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1616384983_2da93de0c4.access$5300(this.activity);
        Audioplayer_1616384983_2da93de0c4.access$5500(this.activity);
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackComment = "";
        this.activity.trackUrl = this.item.url;
        Audioplayer_1616384983_2da93de0c4.access$5100(this.activity);
        this.activity.trackInfoReady = true;
        this.activity.showDialog(2);
    }
    
}
