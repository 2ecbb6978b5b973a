/*
 * Asks the server behind a stream url for its status page and parses one line of figures into a
 * TrackResult. The page is fetched on the background thread, and the outcome is delivered on the
 * main thread as either onLoaded or onError. On error the url and a failure code are passed. Each
 * instance handles one url and, as an AsyncTask, runs once.
 */
package com.velvinix.mp3bad.newmusic;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream server's status page, 7.html: one line of comma-separated figures,
 * current listeners, status, peak, max, unique listeners, bitrate and the song title.
 */
public class MetadataTask extends InfoLoaderTask<String, TrackResult> {

    /** Called on the main thread with the figures, or with the stream's url and a failure code. */
    public interface LoadCallback {
        void onLoaded(TrackResult result);

        /**
         * The stream's status page could not be read: code -1 when the server's page is no 7.html,
         * -3 when the server answers it with an error, -2 when the server can't be reached. The
         * screens remember the url (as "LastBad7Html") for -1 and -3 only, and skip the lookup for it next time.
         */
        void onError(String url, int code);
    }

    /**
     * The three failure codes passed to onError: unparsable page, connection failure, and non-200
     * answer.
     */
    static final int NOT_A_7_HTML = -1;
    static final int UNREACHABLE = -2;
    static final int HTTP_ERROR = -3;

    private final LoadCallback callback;
    /**
     * Set in doInBackground and read in onPostExecute; AsyncTask orders the two, so no further
     * synchronization is used.
     */
    private String url;
    private int code;

    public MetadataTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackResult doInBackground(String... urls) {
        url = urls[0];
        try {
            URL stream = new URL(url);
            // Keeps the stream's protocol, host and port but replaces the path. A url without a
            // port gives -1, which URL treats as the protocol's default port.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // The server sends its audio, not the page, to a client that is no browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // Any status other than 200 counts as an HTTP error, including redirects, which
                // HttpURLConnection does not follow across protocols.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    code = HTTP_ERROR;
                    return null;
                }
                // A 200 page that does not have the expected layout gives null from parse and is
                // reported as NOT_A_7_HTML, not as an HTTP error.
                TrackResult result = parse(read(connection.getInputStream()));
                if (result == null)
                    code = NOT_A_7_HTML;
                return result;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            code = UNREACHABLE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackResult result) {
        // A null result always comes with a code set in doInBackground, since every null return
        // path assigns one.
        if (result != null)
            callback.onLoaded(result);
        else
            callback.onError(url, code);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read() returns -1 at the end of the stream, and the loop also stops on a 0-byte read.
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        in.close();
        // The bytes are decoded as UTF-8 whatever charset the server declares.
        return out.toString("UTF-8");
    }

    /**
     * The page's text without its tags and entities must hold seven fields, the first six whole
     * numbers; the song title is the rest of the line and may hold commas. Otherwise null.
     */
    private static TrackResult parse(String page) {
        // A limit of 7 leaves commas in the title intact. For example,
        // "<body>5,1,12,100,4,128,Artist - Song, Live</body>" becomes six numbers and the title
        // "Artist - Song, Live".
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        // A shorter page, such as an error text without commas, yields fewer fields and is
        // rejected here.
        if (fields.length < 7)
            return null;
        int[] figures = new int[6];
        try {
            for (int i = 0; i < 6; i++)
                figures[i] = Integer.parseInt(fields[i].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return new TrackResult(figures[0], figures[1], figures[2], figures[3], figures[4],
                figures[5], fields[6].trim());
    }
}
