/*
 * Blocking download that copies a response body into a file. It asks the listener for the buffer
 * size, reports the expected length and checks after each chunk whether to stop. Nested finally
 * blocks close the file, the input stream and the connection in reverse order of opening, however
 * the transfer ends.
 */
package com.ixlerel.dev7295.app665274;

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
 * Fetches a URL into a file over HTTP on the calling thread.
 */
public final class FileDownloadTask {

    public interface DownloadListener {
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long bytes);
    }

    private FileDownloadTask() {
    }

    /**
     * An answer of an unacceptable content type throws before anything is written. A download
     * that is stopped or fails part way leaves no file behind, so a later download does not take
     * a partial file for a finished one.
     */
    public static void download(String uri, File destination, String accept,
            Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
        // Opening does not connect; getInputStream below does, so the Accept header is set in
        // time.
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            InputStream in = connection.getInputStream();
            try {
                String type = connection.getContentType();
                if (type != null && unacceptableMimeTypes != null) {
                    // Parameters are cut off and the case folded, so 'Text/HTML; charset=utf-8' is
                    // checked as 'text/html'; the collection must hold lower-case types.
                    type = type.split(";")[0].trim().toLowerCase(Locale.US);
                    if (unacceptableMimeTypes.contains(type)) {
                        throw new IOException("Unacceptable content type " + type + " from " + uri);
                    }
                }
                // The length is -1 when the server sends none, and it is passed on unchanged.
                listener.setTotalBytes(connection.getContentLength());
                byte[] buffer = new byte[listener.getBufferSize()];
                OutputStream out = new FileOutputStream(destination);
                boolean complete = false;
                try {
                    long bytes = 0;
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        bytes += n;
                        // bytes is the running total: after chunks of 1024 and 500 the listener
                        // sees 1024, then 1524.
                        if (listener.onProgress(bytes)) {
                            break;
                        }
                    }
                    // Only the end of the stream counts as complete; a stop leaves n positive and
                    // an exception skips this line, so in either case the file is deleted after it
                    // is closed.
                    complete = n == -1;
                } finally {
                    out.close();
                    if (!complete) {
                        destination.delete();
                    }
                }
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
