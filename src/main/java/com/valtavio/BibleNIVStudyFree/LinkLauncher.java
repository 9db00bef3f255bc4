/*
 * Static helpers that turn a link into an intent and start it: sms links become a compose intent,
 * intent: and android-app: links are parsed into the intent they name, and other urls are viewed.
 */
package com.valtavio.BibleNIVStudyFree;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Opens links from a web page in other apps.
 */
public final class LinkLauncher {

    private LinkLauncher() {
    }

    /**
     * The intent for an sms: or smsto: link: SENDTO the number, with the link's "body" query as
     * the message text ("sms:555?body=Hi"). Any other scheme is viewed.
     */
    public static Intent buildIntent(Uri uri, String scheme) {
        if (!"sms".equals(scheme) && !"smsto".equals(scheme)) {
            return new Intent(Intent.ACTION_VIEW, uri);
        }
        // Splitting the encoded form means an encoded '?' or '&' inside the number or body does
        // not split it; each part is decoded only after splitting.
        String part = uri.getEncodedSchemeSpecificPart();
        int query = part.indexOf('?');
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts(scheme, Uri.decode(query < 0 ? part : part.substring(0, query)), null));
        if (query >= 0) {
            for (String pair : part.substring(query + 1).split("&")) {
                // Only the body parameter is read; if it appears more than once, the last one
                // wins.
                if (pair.startsWith("body=")) {
                    intent.putExtra("sms_body", Uri.decode(pair.substring(5)));
                }
            }
        }
        return intent;
    }

    /** Starts the app an intent: or android-app: link names; false when the link is malformed or no app takes it. */
    public static boolean openDeepLink(Activity activity, Uri uri) {
        try {
            // The two flags let parseUri accept both the intent: form and the android-app: form.
            Intent intent = Intent.parseUri(uri.toString(),
                    Intent.URI_INTENT_SCHEME | Intent.URI_ANDROID_APP_SCHEME);
            activity.startActivity(intent);
            return true;
        }
        catch (URISyntaxException | ActivityNotFoundException e) {
            return false;
        }
    }

    /** Views the URL in the app that takes it; throws ActivityNotFoundException when none does. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK, otherwise Android throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
