package com.fenvenix.lbrfcse.app035;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL over HTTP into a file. The body goes to file + ".part" first and is renamed to
 * file only once it is complete, so an error or a cancel leaves no partial file behind.
 */
public final class UrlDownloader {

    private static final int TIMEOUT_MILLIS = 30000;

    /**
     * Told the total size first, then the bytes read so far after every getProgressStep() bytes.
     */
    public interface ProgressListener {
        /** Returns true to cancel the download. */
        boolean onProgress(long downloadedBytes);

        /** 0 when the server does not say. */
        void setTotalBytes(long totalBytes);

        int getProgressStep();
    }

    private UrlDownloader() {
    }

    /**
     * Returns normally when the download is complete or cancelled through the listener; throws an
     * IOException that says why for anything else.
     */
    public static void download(String uri, File file, String accept, Collection<String> unacceptableMimeTypes,
                                ProgressListener listener) throws IOException {
        File partFile = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
                }
            }

            long totalBytes = Math.max(connection.getContentLength(), 0);
            long step = Long.MAX_VALUE;
            if (listener != null) {
                listener.setTotalBytes(totalBytes);
                step = listener.getProgressStep();
            }

            long downloadedBytes = 0;
            long reportedBytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    downloadedBytes += count;
                    if (downloadedBytes - reportedBytes >= step) {
                        reportedBytes = downloadedBytes;
                        if (listener.onProgress(downloadedBytes)) {
                            return;
                        }
                    }
                }
            }
            // A cancel that came after the last progress step, or in a body shorter than one step.
            if (listener instanceof FileDownloader.DownloadCallback && ((FileDownloader.DownloadCallback) listener).cancelled) {
                return;
            }

            if (totalBytes > 0 && downloadedBytes != totalBytes) {
                throw new IOException("Incomplete download, " + downloadedBytes + " of " + totalBytes + " bytes: " + uri);
            }
            if (!partFile.renameTo(file)) {
                throw new IOException("Unable to rename " + partFile + " to " + file);
            }
        } catch (RuntimeException e) {
            // Not an http(s) URL, no permission and the like: reported like any other failure.
            throw new IOException(e.toString(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Gone already after a complete download.
            partFile.delete();
        }
    }
}
