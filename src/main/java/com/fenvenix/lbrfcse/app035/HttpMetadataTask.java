package com.fenvenix.lbrfcse.app035;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's SHOUTcast server for its status page, 7.html at the stream's
 * scheme://host:port. The page holds one comma-separated line inside HTML: current listeners,
 * status, peak listeners, max listeners, unique listeners, bitrate and song title. Any failure
 * gives TrackData.empty().
 */
public class HttpMetadataTask extends TrackInfoTask<String> {

    /**
     * Listener for a stream's status with the server's HTML on error (used by the helper files).
     */
    public interface TrackListener {
        void onMetadata(TrackData metadata);

        void onHtmlError(String html, int errorCode);
    }

    /** The page is one short line; more than this is not a status page. */
    private static final int MAX_PAGE_BYTES = 8192;
    private static final int TIMEOUT_MILLIS = 10000;

    public HttpMetadataTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected TrackData doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(urls[0]);
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) statusPage.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // The server sends the status page, rather than the stream, to browser user agents.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return TrackData.empty();
            }
            return parse(readPage(connection.getInputStream()));
        } catch (IOException | RuntimeException e) {
            return TrackData.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readPage(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while (page.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                page.write(buffer, 0, count);
            }
            return page.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Parses the status line out of the page, for example
     * "&lt;html&gt;&lt;body&gt;3,1,7,100,2,128,Artist - Song&lt;/body&gt;&lt;/html&gt;".
     * The song title may itself contain commas.
     */
    private static TrackData parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return TrackData.empty();
        }
        try {
            return new TrackData(
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()),
                    fields[6].trim(),
                    "", "", "");
        } catch (NumberFormatException e) {
            return TrackData.empty();
        }
    }
}
