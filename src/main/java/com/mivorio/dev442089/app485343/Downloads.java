/*
 * Streams one HTTP GET into a file in 8192-byte reads. It reports the expected size once, then
 * progress after every chunk of at least the listener's chunk size and once at the end. The
 * listener can stop the copy from either progress call. Only a finished copy is renamed from the
 * .part file to the target.
 */
package com.mivorio.dev442089.app485343;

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
 * The HTTP download behind FileDownloader.
 */
public class Downloads {
    public interface Listener {
        void setTotalBytes(long totalBytes);

        int getChunkSize();

        /**
         * Called after each chunk and at the end; returning true stops the download.
         */
        boolean onProgress(long progressBytes);
    }

    /**
     * GETs the URL into target. The body goes to target + ".part" (AudioCacheMap.getPartialPath)
     * and is renamed to target only when complete, so a stopped or failed download never leaves a
     * file that looks complete. A response whose type is listed in unacceptableMimeTypes is
     * refused with an IOException. Returns false when the listener stopped it.
     */
    public static boolean download(String url, File target, String acceptHeader, Collection<String> unacceptableMimeTypes,
                                   Listener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getInputStream sends the request and, with HttpURLConnection, throws an IOException
            // for an error status, so no partial file is made in that case.
            InputStream in = connection.getInputStream();
            String contentType = connection.getContentType();
            // The media type is compared without its parameters and in lower case: "Audio/MPEG;
            // charset=x" is checked as "audio/mpeg".
            if (contentType != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + contentType + " from " + url);
            }
            // getContentLength gives -1 when the server sends no length, and the listener receives
            // that value as it is.
            listener.setTotalBytes(connection.getContentLength());

            File partial = new File(target.getPath() + ".part");
            OutputStream out = new FileOutputStream(partial);
            try {
                byte[] buffer = new byte[8192];
                long total = 0;
                long chunk = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    chunk += count;
                    // With a chunk size of 65536 and full 8192-byte reads, progress is reported
                    // every eighth read; chunk restarts at 0 rather than carrying the excess.
                    if (chunk >= listener.getChunkSize()) {
                        chunk = 0;
                        if (listener.onProgress(total)) {
                            // Returning here still closes the stream and disconnects through the
                            // finally blocks, and the .part file stays without being renamed.
                            return false;
                        }
                    }
                }
                if (listener.onProgress(total)) {
                    return false;
                }
            } finally {
                out.close();
            }
            if (!partial.renameTo(target)) {
                throw new IOException("Unable to rename " + partial + " to " + target);
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }
}
