/*
 * Holds one playlist entry as plain strings plus a TrackType. It classifies its uri as an asset, a
 * local file or a remote url, and travels between components as a Parcelable. writeToParcel and
 * CREATOR must keep the same field order, because a Parcel is read back by position.
 */
package com.valtavio.BibleNIVStudyFree;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: an audio file, a live stream, or (before expansion) a podcast feed.
 */
public class AudioItem implements Parcelable {
    /** The kind of entry, as named in the R.array.*_track_types resources. */
    public enum TrackType {
        AUDIO, STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static TrackType parse(String name) {
            try {
                // Trims and upper-cases with Locale.US, so " stream " gives STREAM. A null, blank
                // or unknown name falls back to AUDIO instead of throwing.
                return name == null || name.trim().isEmpty() ? AUDIO : valueOf(name.trim().toUpperCase(Locale.US));
            } catch (IllegalArgumentException ex) {
                return AUDIO;
            }
        }
    }

    static final String ASSET_PREFIX = "file:///android_asset/";

    public String uri = "";
    public String title = "";
    public String description = "";
    public String artist = "";
    public String album = "";
    /** Publication date as written in the feed; DateParser reads it. */
    public String pubDate = "";
    /** Length in seconds, 0 when unknown. */
    public int duration;
    public TrackType trackType = TrackType.AUDIO;

    public AudioItem() {
    }

    AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.trackType = trackType;
    }

    public static AudioItem empty() {
        return new AudioItem();
    }

    /** A file shipped in the app's assets. */
    public boolean isAsset() {
        return uri.startsWith(ASSET_PREFIX) || (!uri.isEmpty() && !uri.contains(":") && !uri.startsWith("/"));
    }

    /** A file on the device's file system. */
    public boolean isLocal() {
        // isAsset is checked first because the asset prefix also starts with "file:".
        return !isAsset() && (uri.startsWith("/") || uri.startsWith("file:"));
    }

    public boolean isRemote() {
        String lower = uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** An item with no address has nothing to play. */
    public boolean hasNoSource() {
        return uri.isEmpty();
    }

    /** A live stream is played as it comes and never offered for download. */
    public boolean isStreamOnly() {
        return trackType.isLiveStream();
    }

    public boolean isSameAs(AudioItem other) {
        // Compares type, uri and title only; description, artist and the other fields are ignored.
        return other != null && trackType == other.trackType
            && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    public static boolean areSameTrack(AudioItem first, AudioItem second) {
        // Two nulls count as the same track; a single null does not.
        return first == second || (first != null && first.isSameAs(second));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(pubDate);
        out.writeInt(duration);
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads uri, title and description in write order; the type given here is overwritten
            // below from the parsed name.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.AUDIO);
            item.artist = in.readString();
            item.album = in.readString();
            item.pubDate = in.readString();
            item.duration = in.readInt();
            // parse turns a missing or unknown name into AUDIO instead of failing the whole read.
            item.trackType = TrackType.parse(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
