/*
 * Supplies an asset file descriptor as the MediaMetadataRetriever source for
 * TrackInfoTask.TagReader; the listener goes straight to that base class.
 */
package com.valtavio.BibleNIVStudyFree;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of an audio file shipped in the app's assets. */
public class AssetInfoTask extends TrackInfoTask.TagReader<AssetFileDescriptor> {
    public AssetInfoTask (TrackInfoTask.Listener listener) {
        super (listener);
    }

    @Override
    void setSource (MediaMetadataRetriever retriever, AssetFileDescriptor afd) throws Exception {
        try {
            // Offset and length are passed because an asset can sit inside a larger packed file;
            // the descriptor is closed even when this call throws.
            retriever.setDataSource (afd.getFileDescriptor (), afd.getStartOffset (), afd.getLength ());
        }
        finally {
            afd.close ();
        }
    }
}
