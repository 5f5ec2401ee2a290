package com.fenvenix.lbrfcse.app035;

/**
 * Track info delivered by the TrackInfoTasks: a live stream's server status (listeners, bitrate
 * and song title), or a file's tags (title, artist, album, year, bitrate). Strings are never
 * null; the shared empty() instance, compared by identity, means there is no data.
 */
public class TrackData extends TrackInfo {

    private static final TrackData EMPTY = new TrackData(0, 0, 0, 0, 0, 0, "", "", "", "");

    public final int currentListeners;
    /** Stream status: non-zero means online. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s; 0 when unknown. */
    public final int bitrate;
    private final String streamTitle;

    /**
     * The first seven values come in the order of a SHOUTcast 7.html status line.
     */
    TrackData(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String streamTitle,
            String artist, String album, String year) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * The shared instance that stands for "no data".
     */
    public static TrackData empty() {
        return EMPTY;
    }

    /**
     * The stream's current song title, or a file's title tag; "" when there is none.
     */
    public String getStreamTitle() {
        return streamTitle;
    }
}
