package com.fenvenix.lbrfcse.app035;

/**
 * A file track's tags as the helper listeners read them.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
