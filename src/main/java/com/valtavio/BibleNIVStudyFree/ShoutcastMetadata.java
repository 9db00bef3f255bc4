/*
 * Parses a Shoutcast status page into listener counts, stream status, bitrate and song title.
 * parse strips markup, splits the text into seven comma-separated fields and converts the first
 * six to ints. Any text that does not fit this shape returns null. empty() supplies one shared
 * instance with zero counts and an empty title.
 */
package com.valtavio.BibleNIVStudyFree;

/**
 * A Shoutcast station's status line (its /7.html page): "current listeners, stream status, peak
 * listeners, max listeners, unique listeners, bitrate, song title".
 */
public class ShoutcastMetadata {
    /**
     * Created once; its count fields are public, so writing to them changes what every caller of
     * empty() sees.
     */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata ();

    public int currentListeners;
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /** The one "no metadata" instance; callers compare against it by reference. */
    public static ShoutcastMetadata empty () {
        return EMPTY;
    }

    public String getSongTitle () {
        return songTitle;
    }

    /** Reads the page body; null when it is not a status line. */
    static ShoutcastMetadata parse (String html) {
        // Tags are removed first, and the limit of 7 keeps commas inside the title:
        // "<body>3,1,10,100,5,128,A, B</body>" gives the title "A, B".
        String[] fields = html.replaceAll ("<[^>]*>", "").trim ().split (",", 7);

        // Fewer than six commas means the text is not a status line.
        if (fields.length < 7) {
            return null;
        }

        try {
            ShoutcastMetadata result = new ShoutcastMetadata ();

            result.currentListeners = Integer.parseInt (fields[0].trim ());
            result.streamStatus = Integer.parseInt (fields[1].trim ());
            result.peakListeners = Integer.parseInt (fields[2].trim ());
            result.maxListeners = Integer.parseInt (fields[3].trim ());
            result.uniqueListeners = Integer.parseInt (fields[4].trim ());
            result.bitrate = Integer.parseInt (fields[5].trim ());
            result.songTitle = fields[6].trim ();

            return result;
        }
        catch (NumberFormatException e) {
            return null;
        }
    }
}
