/*
 * Runs audio tag reads off the main thread and reports them to a Listener on the main thread.
 * TagReader holds the shared flow: onPreExecute notifies the listener, and doInBackground lets the
 * subclass point a MediaMetadataRetriever at its source and copies four tags into a TrackInfo. The
 * result goes to onTrackInfoLoaded, or to onError when the read failed. A cancelled task reports
 * onCancelled instead.
 */
package com.valtavio.BibleNIVStudyFree;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the background tasks behind the track info dialog: MetadataTask for live streams,
 * AssetInfoTask and RemoteTrackInfoTask for the tags of an audio file.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
    /** Told about a tag read. A read that fails counts as cancelled unless onError says more. */
    public interface Listener {
        default void onPreExecute () {
        }

        default void onCancelled () {
        }

        /**
         * By default a failed read is reported as a cancel, so a listener that overrides only
         * onCancelled handles both.
         */
        default void onError () {
            onCancelled ();
        }

        void onTrackInfoLoaded (String title, String album, String artist, String year);
    }

    /** The tags read from one audio file; each may be null. */
    public static final class TrackInfo {
        public final String title;
        public final String album;
        public final String artist;
        public final String year;

        /**
         * extractMetadata returns null when the file lacks that tag.
         */
        TrackInfo (MediaMetadataRetriever retriever) {
            title = retriever.extractMetadata (MediaMetadataRetriever.METADATA_KEY_TITLE);
            album = retriever.extractMetadata (MediaMetadataRetriever.METADATA_KEY_ALBUM);
            artist = retriever.extractMetadata (MediaMetadataRetriever.METADATA_KEY_ARTIST);
            year = retriever.extractMetadata (MediaMetadataRetriever.METADATA_KEY_YEAR);
        }
    }

    /** Reads the tags of the file its subclass points the retriever at. */
    abstract static class TagReader<P> extends TrackInfoTask<P, TrackInfo> {
        private final Listener listener;

        TagReader (Listener listener) {
            this.listener = listener;
        }

        /**
         * Any exception thrown here, such as an unreadable URL or a missing asset, becomes a null
         * result and therefore an onError call.
         */
        abstract void setSource (MediaMetadataRetriever retriever, P source) throws Exception;

        @SafeVarargs
        @Override
        protected final TrackInfo doInBackground (P... sources) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever ();

            try {
                // Only the first source is read. If the task is called with no sources, the index
                // error is caught and also ends in onError.
                setSource (retriever, sources[0]);

                return new TrackInfo (retriever);
            }
            catch (Exception e) {
                return null;
            }
            finally {
                try {
                    // The retriever is released in every case, and a failing release is ignored so
                    // it cannot replace the result.
                    retriever.release ();
                }
                catch (Exception e) {
                    // nothing more to free
                }
            }
        }

        @Override
        protected void onPreExecute () {
            listener.onPreExecute ();
        }

        @Override
        protected void onPostExecute (TrackInfo info) {
            if (info == null) {
                listener.onError ();
            }
            else {
                listener.onTrackInfoLoaded (info.title, info.album, info.artist, info.year);
            }
        }

        /**
         * AsyncTask calls this instead of onPostExecute once cancel() has been called. The
         * listener therefore gets exactly one of onCancelled, onError or onTrackInfoLoaded.
         */
        @Override
        protected void onCancelled () {
            listener.onCancelled ();
        }
    }
}
