/*
 * Runs a background fetch of a Shoutcast status page built from a stream URL and reports the
 * outcome through a Listener. onPreExecute and onCancelled are forwarded unchanged, and
 * onPostExecute hands over the parsed ShoutcastMetadata. Every failure, from a bad URL to a
 * non-200 answer or a read error, becomes a null result rather than an exception.
 */
package com.valtavio.BibleNIVStudyFree;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's Shoutcast status page (/7.html on the stream's host and port) and hands
 * the parsed metadata, or null when there is none, to its listener.
 */
public class MetadataTask extends TrackInfoTask<String, ShoutcastMetadata> {
    /**
     * Only onMetadataLoaded must be implemented; the other two callbacks do nothing by default.
     */
    public interface Listener {
        default void onPreExecute () {
        }

        default void onCancelled () {
        }

        void onMetadataLoaded (ShoutcastMetadata metadata);
    }

    private final Listener listener;

    public MetadataTask (Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastMetadata doInBackground (String... streamUrls) {
        HttpURLConnection connection = null;

        try {
            // Only the first URL is used, and an empty argument array throws, which the catch
            // below turns into null.
            URL stream = new URL (streamUrls[0]);

            // Keeps the stream's protocol, host and port but swaps the path for /7.html. A stream
            // URL without a port gives -1, which makes URL use the protocol's default port.
            connection = (HttpURLConnection) new URL (stream.getProtocol (), stream.getHost (), stream.getPort (), "/7.html").openConnection ();
            // Shoutcast servers answer 7.html only to browser user agents.
            connection.setRequestProperty ("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout (15000);
            connection.setReadTimeout (15000);

            if (connection.getResponseCode () != HttpURLConnection.HTTP_OK) {
                return null;
            }

            ByteArrayOutputStream body = new ByteArrayOutputStream ();

            try (InputStream in = connection.getInputStream ()) {
                byte[] buffer = new byte[4096];
                int count;

                // Cancellation is checked after each read of up to 4096 bytes, so a cancelled task
                // stops downloading at the next chunk.
                while ((count = in.read (buffer)) != -1 && !isCancelled ()) {
                    body.write (buffer, 0, count);
                }
            }

            return ShoutcastMetadata.parse (body.toString ("UTF-8"));
        }
        catch (Exception e) {
            return null;
        }
        finally {
            if (connection != null) {
                connection.disconnect ();
            }
        }
    }

    @Override
    protected void onPreExecute () {
        listener.onPreExecute ();
    }

    @Override
    protected void onPostExecute (ShoutcastMetadata metadata) {
        listener.onMetadataLoaded (metadata);
    }

    @Override
    protected void onCancelled () {
        listener.onCancelled ();
    }
}
