package com.fenvenix.lbrfcse.app035;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Common base of the track info tasks: fetches a TrackData in the background and hands it to
 * the listener on the main thread. A cancelled task reports nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackData> {

    /**
     * Receives a task's result; TrackData.empty() means no data was found.
     */
    public interface Listener {
        void onTrackInfo(TrackData data);
    }

    private final Listener listener;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackData data) {
        listener.onTrackInfo(data);
    }

    /**
     * Reads the tags of the retriever's data source (title, artist, album, year, bitrate).
     * Gives TrackData.empty() when the source has none of them.
     */
    protected static TrackData readTags(MediaMetadataRetriever retriever) {
        String title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        int bitrate = 0;
        try {
            // The retriever reports bits per second.
            bitrate = Integer.parseInt(tag(retriever, MediaMetadataRetriever.METADATA_KEY_BITRATE)) / 1000;
        } catch (NumberFormatException e) {
            // No or unreadable bitrate tag: left at 0.
        }
        if (title.length() == 0 && artist.length() == 0 && album.length() == 0
                && year.length() == 0 && bitrate == 0) {
            return TrackData.empty();
        }
        return new TrackData(0, 0, 0, 0, 0, bitrate, title, artist, album, year);
    }

    protected static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value.trim() : "";
    }
}
