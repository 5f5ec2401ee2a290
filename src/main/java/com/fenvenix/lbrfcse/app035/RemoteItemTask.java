package com.fenvenix.lbrfcse.app035;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file track from its URL.
 */
public class RemoteItemTask extends TrackInfoTask<String> {

    public RemoteItemTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected TrackData doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // The retriever could not reach or read the file.
            return TrackData.empty();
        } finally {
            release(retriever);
        }
    }
}
