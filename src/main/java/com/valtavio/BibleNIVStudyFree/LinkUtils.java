/*
 * Sorts a Uri by its scheme into app links and web links. It also rewrites a tel: link to the
 * characters a dialer takes and turns any link into short text for display. Every method is static
 * and reads only the Uri or text it is given.
 */
package com.valtavio.BibleNIVStudyFree;

import android.net.Uri;

/**
 * Tells the kinds of links a web page can hold apart and makes their text fit for a toast.
 */
public final class LinkUtils {

    /**
     * The ceiling for shortenForDisplay; a cut result is exactly this long, the ellipsis included.
     */
    private static final int MAX_DISPLAY_LENGTH = 40;

    private LinkUtils() {
    }

    /** A link that names an app rather than a page: "intent:" and "android-app:" URIs. */
    public static boolean isDeepLink(Uri uri) {
        String scheme = uri.getScheme();
        // equalsIgnoreCase on a literal is false for a null scheme, so a Uri without a scheme is
        // neither an app link nor a web link.
        return "intent".equalsIgnoreCase(scheme) || "android-app".equalsIgnoreCase(scheme);
    }

    public static boolean isWebLink(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /** The tel: link with only the characters a dialer takes: "tel:+1 (555) 123-45" gives "tel:+155512345". */
    public static Uri getPhoneUri(Uri uri) {
        String part = uri.getSchemeSpecificPart();
        StringBuilder number = new StringBuilder();
        for (int i = 0; part != null && i < part.length(); i++) {
            char c = part.charAt(i);
            if ((c >= '0' && c <= '9') || c == '+' || c == '*' || c == '#' || c == ',' || c == ';') {
                number.append(c);
            }
        }
        // '#' is left out of the allowed set, so it is percent-encoded and stays part of the
        // number instead of starting a fragment: "12#3" becomes "tel:12%233".
        return Uri.parse("tel:" + Uri.encode(number.toString(), "+*,;"));
    }

    /** The link as a reader would write it: decoded, without the "//" of a web address. */
    public static String getDisplayText(Uri uri) {
        if (isWebLink(uri)) {
            String path = uri.getPath() == null ? "" : uri.getPath();
            // Scheme, user info, port, query and fragment are all dropped, leaving only the host
            // and the path.
            return uri.getHost() + path;
        }
        return Uri.decode(uri.toString());
    }

    /** Cuts text longer than 40 characters to its first 39 and an ellipsis. */
    public static String shortenForDisplay(String text) {
        if (text == null || text.length() <= MAX_DISPLAY_LENGTH) {
            return text;
        }
        return text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }
}
