package com.oblalix.djintoyourarms.djremix.rizkilancar;

/**
 * The tags of one track; a tag the source lacks is null.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String genre;
    public String year;

    public TrackInfo(String artist, String album, String genre, String year) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.year = year;
    }
}
