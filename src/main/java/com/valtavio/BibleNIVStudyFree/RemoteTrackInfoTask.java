/*
 * Gives TagReader a URL as its tag source; the base class reads the tags on a background thread
 * and reports them to the listener.
 */
package com.valtavio.BibleNIVStudyFree;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of an audio file at a URL. */
public class RemoteTrackInfoTask extends TrackInfoTask.TagReader<String> {
    public RemoteTrackInfoTask (TrackInfoTask.Listener listener) {
        super (listener);
    }

    @Override
    void setSource (MediaMetadataRetriever retriever, String url) {
        // The empty header map sends the request with no extra headers.
        retriever.setDataSource (url, new HashMap<String, String> ());
    }
}
