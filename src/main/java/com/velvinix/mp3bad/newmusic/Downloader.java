/*
 * Streams one http response body into a file, checking the status and content type before any byte
 * is written. Progress goes to the listener in chunks, and the listener can stop the transfer. A
 * transfer that does not reach the end of the stream deletes its partial file, and the connection
 * is always disconnected when the call returns.
 */
package com.velvinix.mp3bad.newmusic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches one URL over http into a file.
 */
public final class Downloader
{
    public interface ProgressListener
    {
        /** Bytes between two onProgress calls. */
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        /** Returns true to stop the download. */
        boolean onProgress(long bytes);
    }

    /**
     * Refuses an answer other than 200 or one whose content type is listed in
     * unacceptableMimeTypes. A download stopped by the listener or ended by an error leaves no
     * file behind.
     */
    public static void download(String url, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try
        {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            // getResponseCode sends the request, so the Accept header has to be set before this
            // line.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException(AndromoApplication.getAppContext().getString(R.string.download_http_error, code, url));
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null)
            {
                // Parameters after ';' are dropped before comparing, e.g. "text/html;
                // charset=UTF-8" becomes "text/html".
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes)
                    if (unacceptable.equalsIgnoreCase(mimeType))
                        throw new IOException(AndromoApplication.getAppContext().getString(R.string.download_unacceptable_type, mimeType, url));
            }
            // getContentLength returns -1 when the server sends no length, so the listener must
            // accept -1 as unknown.
            listener.setTotalBytes(connection.getContentLength());

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            boolean complete = false;
            try
            {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                // The first report comes once at least one chunk's worth of bytes has arrived.
                long nextReport = listener.getChunkSize();
                int count;
                while ((count = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // Reports fall on read boundaries, not exact multiples: with a chunk of 10000
                    // and 8192-byte reads, the first report is at 16384 and the next threshold is
                    // 26384.
                    if (bytes >= nextReport)
                    {
                        // Returning here skips complete = true, so the finally block closes both
                        // streams and deletes the partial file.
                        if (listener.onProgress(bytes))
                            return;
                        nextReport = bytes + listener.getChunkSize();
                    }
                }
                // This is reached only when the stream ends normally; a thrown IOException also
                // leaves complete false.
                complete = true;
            }
            finally
            {
                out.close();
                in.close();
                // The file is deleted after out.close(), so the write handle is already released
                // when the delete runs.
                if (!complete)
                    file.delete();
            }
        }
        finally
        {
            // The outer finally also runs after an early throw on a bad status or content type,
            // before any file exists.
            connection.disconnect();
        }
    }
}
