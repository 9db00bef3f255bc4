/*
 * Holds an ordered list of AudioItems with a current position and playback settings, and nests
 * three helpers that produce it. PlaylistBuilder turns a screen's resource arrays into tracks as
 * written. PlaylistExpander fetches each podcast feed among those entries over HTTP and splices
 * its episodes in the feed's place. PlaylistLoader writes a playlist to a JSON file and reads it
 * back, keeping the build time. The track list is fixed once a Playlist is constructed, and
 * currentIndex is -1 only for an empty list, otherwise always within range.
 */
package com.valtavio.BibleNIVStudyFree;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of AudioItems with a current position. A list screen builds it from its
 * R.array resources (PlaylistBuilder); a podcast feed in those arrays is expanded into its
 * episodes by a playlist manager (PlaylistExpander), which also saves and loads it as JSON
 * (PlaylistLoader).
 */
public class Playlist {
    private static final String TAG = "Playlist";

    /**
     * ALL_TRACKS is the only mode that lets previous and next wrap around; with ONE_TRACK or OFF
     * they stop at the ends.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlayOrder { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { MANUAL }

    public enum AdvanceMode { MANUAL }

    public String id = "";
    public String title = "";
    public String description = "";
    public String imageUrl = "";
    public String author = "";
    public String link = "";
    /** Asset folder of the playlist's own audio files. */
    public String folder = "";
    /** The episode screen that shows this playlist's tracks, by class name and simple name. */
    public String activityClassName = "";
    public String activityName = "";
    public PlaylistSource source = PlaylistSource.MANUAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    /**
     * PlaylistLoader.save does not write this, so a loaded playlist starts as Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;
    /**
     * -1 means no current track. The constructor sets 0 when there are tracks, and every later
     * move keeps the index within range.
     */
    private int currentIndex = -1;
    /** When the tracks were built or expanded; a save keeps it, so a re-saved list still ages. */
    private long timestamp = System.currentTimeMillis();

    private Playlist(String id, List<AudioItem> items) {
        // A null id becomes empty, and the asset folder defaults to the id until a loader or
        // caller sets it.
        this.id = id != null ? id : "";
        this.folder = this.id;
        // The list is kept by reference. Both builders and the loader pass a fresh list, and
        // nothing here adds or removes tracks afterwards.
        this.items = items;
        if (!items.isEmpty()) {
            currentIndex = 0;
        }
    }

    private void setActivityClassName(String className) {
        activityClassName = className != null ? className : "";
        // lastIndexOf gives -1 when there is no dot, so +1 starts at 0 and the whole name is kept;
        // "a.b.Screen" gives "Screen".
        activityName = activityClassName.substring(activityClassName.lastIndexOf('.') + 1);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, -1 included, give null here and in getUri instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        // An invalid index is ignored without notice, leaving the current track unchanged.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // The -1 test keeps an empty playlist, whose index is -1, from matching the not-found
        // result of indexOf.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match by AudioItem.isSameAs, so when a track appears twice the
            // earliest one wins.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal and a null against a string as different.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Moves to the previous track; from the first one it wraps only when repeating all. */
    public boolean previous() {
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        // Example: with 3 tracks at index 0, ALL_TRACKS moves to 2 and returns true, while any
        // other mode returns false and stays at 0. The empty check stops an empty list from
        // reporting a move.
        if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
            return true;
        }
        return false;
    }

    /** Moves to the next track; from the last one it wraps only when repeating all. */
    public boolean next(AdvanceMode mode) {
        // An empty list has index -1, so -1 + 1 < 0 fails and the method falls through to the wrap
        // check.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            // Example: with 3 tracks at index 2, ALL_TRACKS wraps to 0; any other mode returns
            // false and the index stays at 2.
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /** The same playlist: same id, whatever its tracks. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same playlist holding the same tracks in the same order. */
    public boolean matches(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        if (playlist.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            // Tracks are compared pairwise by position with AudioItem.areSameTrack, so the same
            // tracks in another order do not match.
            if (!AudioItem.areSameTrack(items.get(i), playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    static boolean isDebugEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    /** True when the track list names a podcast feed, which a manager must expand into episodes. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // The arrays are paired by index up to the shorter one. An entry typed as a podcast but
        // with a blank file does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PODCAST && !files[i].trim().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static String entry(String[] values, int index) {
        // A missing array, or an entry past its end, gives an empty string, so the title,
        // description and type arrays may be shorter than the files array.
        return values != null && index < values.length ? values[index] : "";
    }

    /** Builds a playlist from the settings a screen gives and, optionally, its track arrays. */
    public static class PlaylistBuilder {
        /**
         * Public settings the caller fills in before calling build, which copies them onto the
         * playlist.
         */
        public String id = "";
        public PlaylistSource source = PlaylistSource.MANUAL;
        public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName = "";
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        /** Adds one track per entry of the arrays, as written. */
        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                                             int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            // The files array alone decides how many tracks are added, and repeated calls append
            // to the same list.
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                    AudioItem.TrackType.parse(entry(types, i))));
            }
            return this;
        }

        public Playlist build() {
            // The items are copied, so later fromResources calls on this builder do not change a
            // playlist already built.
            Playlist playlist = new Playlist(id, new ArrayList<>(items));
            playlist.source = source;
            playlist.playOrder = playOrder;
            playlist.repeatMode = repeatMode;
            playlist.setActivityClassName(activityClassName);
            return playlist;
        }
    }

    /**
     * Expands the tracks of a playlist: each podcast feed is fetched over HTTP and replaced by its
     * episodes; other entries are kept as written. build() gives null when a feed could not be
     * fetched or read, or when the work was cancelled.
     */
    public static class PlaylistExpander {
        private static final int TIMEOUT_MILLISECS = 15000;
        private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";

        public String description = "";
        public String imageUrl = "";
        public String author = "";
        public String link = "";
        public String activityClassName = "";
        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * PENDING until addTracks starts, RUNNING while it works, then FINISHED, FAILED or
         * CANCELLED. It is volatile so a cancel from another thread is seen by the loop and by the
         * exception handler.
         */
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;
        /**
         * The connection that fetch currently has open, published so that cancel can disconnect it
         * in the middle of a fetch.
         */
        private volatile HttpURLConnection connection;
        /**
         * channelTitle is the title of the feed being read; feedTitle keeps the first non-empty
         * one across feeds as build's fallback title.
         */
        private String channelTitle = "";
        private String feedTitle = "";

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // addTracks does its work only once: a second call, or a call after cancel, returns
            // without doing anything.
            if (state != PlaylistLoader.State.PENDING) {
                return this;
            }
            state = PlaylistLoader.State.RUNNING;
            // The loop ends early once a failure or a cancel moves the state off RUNNING, so later
            // entries are not fetched.
            for (int i = 0; i < files.length && state == PlaylistLoader.State.RUNNING; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.parse(entry(types, i));
                if (type != AudioItem.TrackType.PODCAST) {
                    // Non-podcast entries keep their position. A podcast entry itself is never
                    // added, only the episodes its feed yields, in feed order.
                    items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                    continue;
                }
                try {
                    readFeed(fetch(files[i]));
                } catch (IOException | XmlPullParserException ex) {
                    // When cancel disconnected the fetch, the resulting exception arrives with the
                    // state already CANCELLED. It is then neither logged nor turned into FAILED.
                    if (state == PlaylistLoader.State.RUNNING) {
                        Log.w(TAG, "Cannot expand " + files[i] + ": " + ex);
                        state = PlaylistLoader.State.FAILED;
                    }
                }
            }
            if (state == PlaylistLoader.State.RUNNING) {
                // Only a run that stayed RUNNING finishes, so FAILED and CANCELLED are kept and
                // make build return null.
                state = PlaylistLoader.State.FINISHED;
            }
            return this;
        }

        public Playlist build() {
            if (state != PlaylistLoader.State.FINISHED) {
                return null;
            }
            // The new playlist starts at index 0 when there are tracks and takes the current time
            // as its timestamp. Source, play order and repeat mode keep their defaults.
            Playlist playlist = new Playlist(id, new ArrayList<>(items));
            // The title given to the constructor wins; an empty one falls back to the first feed's
            // channel title.
            playlist.title = !TextUtils.isEmpty(title) ? title : feedTitle;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            playlist.setActivityClassName(activityClassName);
            return playlist;
        }

        public void cancel() {
            // The state is set before disconnecting so that the read failing inside addTracks
            // already sees CANCELLED.
            state = PlaylistLoader.State.CANCELLED;
            // The field is read into a local once, because fetch may clear it at any moment.
            HttpURLConnection open = connection;
            if (open != null) {
                open.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        private byte[] fetch(String feedUrl) throws IOException {
            HttpURLConnection open = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Published before getResponseCode connects, so a cancel during the connect or the
            // read can reach it.
            connection = open;
            try {
                open.setConnectTimeout(TIMEOUT_MILLISECS);
                open.setReadTimeout(TIMEOUT_MILLISECS);
                open.setRequestProperty("Accept", "application/rss+xml, application/xml, text/xml");
                int code = open.getResponseCode();
                // Any status other than 200 becomes an IOException, which addTracks turns into
                // FAILED.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code);
                }
                InputStream in = open.getInputStream();
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                    // The whole feed is held in memory before any parsing starts.
                    return out.toByteArray();
                } finally {
                    in.close();
                }
            } finally {
                // Cleared before disconnecting, so a later cancel never disconnects a connection
                // that has already finished.
                connection = null;
                open.disconnect();
            }
        }

        /** Reads an RSS feed: the channel's details and one AudioItem per item with an enclosure. */
        private void readFeed(byte[] feed) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // Namespace processing makes getNamespace return the namespace URI, which is how
            // itunes: names are told apart from plain ones.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding lets the parser take the charset from the XML declaration.
            parser.setInput(new ByteArrayInputStream(feed), null);
            // item is non-null only between an item's start and end tags, which is how readText
            // tells episode fields from channel fields.
            AudioItem item = null;
            channelTitle = "";
            List<AudioItem> episodes = new ArrayList<>();
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // The end tag is checked before the START_TAG filter below so that the episode is
                // closed out. An episode without an enclosure url is dropped.
                if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                    if (item != null && !item.uri.isEmpty()) {
                        episodes.add(item);
                    }
                    item = null;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                // Names in the iTunes namespace get an "itunes:" prefix, so itunes:author and
                // itunes:duration can be matched as plain strings.
                String name = ITUNES.equals(parser.getNamespace()) ? "itunes:" + parser.getName() : parser.getName();
                if ("item".equals(name)) {
                    item = new AudioItem();
                } else if ("enclosure".equals(name) && item != null) {
                    item.uri = attribute(parser, "url");
                } else if (parser.getDepth() > 2 && ("title".equals(name) || "description".equals(name)
                    || "pubDate".equals(name) || "itunes:duration".equals(name)
                    || "itunes:author".equals(name))) {
                    readText(parser, name, item);
                }
            }
            for (AudioItem episode : episodes) {
                // Episodes without their own itunes:author take the playlist author, which the
                // first feed with a channel author sets. Every episode's album is its own
                // channel's title.
                if (episode.artist.isEmpty()) {
                    episode.artist = author;
                }
                episode.album = channelTitle;
            }
            // Episodes are appended only after the whole feed has parsed, so a parse error leaves
            // no half-read feed in items.
            items.addAll(episodes);
            if (feedTitle.isEmpty()) {
                feedTitle = channelTitle;
            }
        }

        private void readText(XmlPullParser parser, String name, AudioItem item)
            throws IOException, XmlPullParserException {
            // nextText moves the parser to the element's end tag and throws if the element holds
            // child elements. The for loop in readFeed then continues from that end tag.
            String text = parser.nextText().trim();
            if (item == null) {
                // Channel level: only the channel's own title and author.
                if (parser.getDepth() != 3) {
                    return;
                }
                if ("title".equals(name)) {
                    channelTitle = text;
                } else if ("itunes:author".equals(name) && author.isEmpty()) {
                    author = text;
                }
            } else if ("title".equals(name)) {
                item.title = text;
            } else if ("description".equals(name)) {
                item.description = text;
            } else if ("pubDate".equals(name)) {
                item.pubDate = text;
            } else if ("itunes:duration".equals(name)) {
                item.duration = parseDuration(text);
            } else if ("itunes:author".equals(name)) {
                item.artist = text;
            }
        }

        private static String attribute(XmlPullParser parser, String name) {
            // Looks the attribute up with no namespace; a missing attribute gives an empty string.
            String value = parser.getAttributeValue(null, name);
            return value != null ? value.trim() : "";
        }

        /** itunes:duration is seconds, or [[h:]m:]s. */
        static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.split(":")) {
                    // Each colon-separated part shifts the total by 60: "1:02:03" gives
                    // (1*60+2)*60+3 = 3723, and "95" gives 95.
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException ex) {
                // Any part that is not a number, as in "1:0x" or an empty string, makes the whole
                // duration 0.
                return 0;
            }
            return seconds;
        }
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's files directory. load()
     * reads the file and the time its tracks were built or expanded (timestamp); read() then
     * gives the playlist.
     */
    public static class PlaylistLoader {
        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Public and volatile so that another thread can set CANCELLED, which load checks before
         * opening the file and after each read.
         */
        public volatile State state = State.PENDING;
        /** When the loaded playlist was built or expanded, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;
        /**
         * The parsed file from the last load, kept until read turns it into a Playlist.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public void load(Context context, String filename) throws IOException {
            if (state == State.CANCELLED) {
                return;
            }
            state = State.RUNNING;
            // openFileInput throws FileNotFoundException, an IOException, when the file does not
            // exist.
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while (state == State.RUNNING && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                if (state != State.RUNNING) {
                    // A cancel during reading returns here without parsing, leaving json and
                    // timestamp as an earlier load left them.
                    return;
                }
                json = new JSONObject(out.toString("UTF-8"));
                // A file without a timestamp throws JSONException, which marks the load FAILED.
                timestamp = json.getLong("timestamp");
                state = State.FINISHED;
            } catch (JSONException ex) {
                state = State.FAILED;
                throw new IOException("Bad playlist file " + filename, ex);
            } finally {
                in.close();
            }
        }

        /** The playlist of the last load, or null when none was loaded. */
        public Playlist read(Context context) throws IOException {
            if (json == null) {
                return null;
            }
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    AudioItem item = new AudioItem(object.optString("uri"), object.optString("title"),
                        object.optString("description"), AudioItem.TrackType.parse(object.optString("trackType")));
                    item.artist = object.optString("artist");
                    item.album = object.optString("album");
                    item.pubDate = object.optString("pubDate");
                    item.duration = object.optInt("duration");
                    list.add(item);
                }
                Playlist result = new Playlist(json.getString("id"), list);
                result.timestamp = timestamp;
                result.title = json.optString("title");
                result.description = json.optString("description");
                result.imageUrl = json.optString("imageUrl");
                result.author = json.optString("author");
                result.link = json.optString("link");
                // A file without a folder keeps the default, which is the playlist id.
                result.folder = json.optString("folder", result.folder);
                result.setActivityClassName(json.optString("activityClassName"));
                // An unknown enum name throws IllegalArgumentException, which is caught below
                // together with JSON errors as a failed read.
                result.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                result.playOrder = PlayOrder.valueOf(json.optString("playOrder", PlayOrder.SEQUENTIAL.name()));
                // The saved index is applied only when it is valid for the loaded tracks;
                // otherwise it stays at 0, or at -1 for an empty list.
                result.setCurrentIndex(json.optInt("currentIndex", result.currentIndex));
                // Kept so that a following save writes this playlist.
                playlist = result;
                return result;
            } catch (JSONException | IllegalArgumentException ex) {
                state = State.FAILED;
                throw new IOException("Bad playlist data", ex);
            }
        }

        public void save(Context context, String filename) throws IOException {
            // Needs a playlist, from the second constructor or an earlier read. The file is
            // replaced whole, with MODE_PRIVATE.
            state = State.RUNNING;
            try {
                JSONObject object = new JSONObject();
                object.put("timestamp", playlist.timestamp);
                object.put("id", playlist.id);
                object.put("title", playlist.title);
                object.put("description", playlist.description);
                object.put("imageUrl", playlist.imageUrl);
                object.put("author", playlist.author);
                object.put("link", playlist.link);
                object.put("folder", playlist.folder);
                object.put("activityClassName", playlist.activityClassName);
                object.put("repeatMode", playlist.repeatMode.name());
                object.put("playOrder", playlist.playOrder.name());
                // The index is saved as it is. Source and playerState are not written, so they
                // load back as MANUAL and Stopped.
                object.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("pubDate", item.pubDate);
                    entry.put("duration", item.duration);
                    // The type is saved by its enum name and read back through TrackType.parse.
                    entry.put("trackType", item.trackType.name());
                    array.put(entry);
                }
                object.put("items", array);
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(object.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = State.FINISHED;
            } catch (JSONException ex) {
                state = State.FAILED;
                throw new IOException("Cannot write playlist " + filename, ex);
            }
        }
    }
}
