/*
 * Passes links from web pages through Uri.normalizeScheme so that intent filters, which match
 * schemes case-sensitively, recognise them.
 */
package com.valtavio.BibleNIVStudyFree;

import android.net.Uri;

/**
 * Makes a link taken from a web page fit to hand to another app in an intent.
 */
public final class UriTransformer {

    private UriTransformer() {
    }

    /**
     * The link with its scheme in lower case, as intent filters match it ("MAILTO:x" gives
     * "mailto:x"). The code tells which kind of link the caller hands on; the form is the same
     * for every kind.
     */
    public static Uri transform(Uri uri, int code) {
        // code is not read.
        return toExternal(uri);
    }

    /** The link as another app receives it: scheme in lower case, everything else kept. */
    public static Uri toExternal(Uri uri) {
        return uri.normalizeScheme();
    }
}
