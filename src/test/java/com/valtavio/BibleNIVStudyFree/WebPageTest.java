/*
 * Checks the in-app web screen Facebook68964 by calling its WebViewClient and DownloadListener
 * directly, as a WebView would. It then reads what the shadows recorded: loaded URLs, back calls,
 * started intents, toasts and dialogs. Each test opens a fresh activity through open, which keeps
 * the controller so the test can later pause it. Link handling is tried with the default package
 * manager and after noAppTakesAnything, when unresolvable intents make startActivity fail.
 */
package com.valtavio.BibleNIVStudyFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    /**
     * Only a string handed to the client; ShadowWebView fetches nothing, so no host needs to run.
     */
    private static final String PAGE = "http://localhost:8765/page.html";

    /**
     * Set by every open so a test can drive the lifecycle afterwards, as the pause test does.
     */
    private ActivityController<Facebook68964> controller;

    private Facebook68964 open(Intent intent) {
        controller = Robolectric.buildActivity(Facebook68964.class, intent).setup();
        // Idling lets any work the screen posted during setup run before the test checks it.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private Facebook68964 open() {
        return open(new Intent(RuntimeEnvironment.getApplication(), Facebook68964.class));
    }

    private static ShadowWebView web(Facebook68964 activity) {
        return shadowOf(activity.webView);
    }

    private static WebViewClient client(Facebook68964 activity) {
        return web(activity).getWebViewClient();
    }

    /** Follows a link on the page; true when the WebView does not load it itself. */
    private static boolean follow(Facebook68964 activity, String url) {
        // True means the screen handled the URL itself, by an intent, a toast or a reload, instead
        // of letting the WebView load it.
        return client(activity).shouldOverrideUrlLoading(activity.webView, url);
    }

    private static void noAppTakesAnything() {
        // With checking on, startActivity throws ActivityNotFoundException for intents no
        // registered activity resolves, so the screen's fallback paths run.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    @Test
    public void loadsItsPageShippedInAssets() throws Exception {
        Facebook68964 activity = open();
        String url = activity.getString(R.string.Facebook68964_webview_content);
        assertEquals(url, web(activity).getLastLoadedUrl());
        assertTrue(url.startsWith("file:///android_asset/"));
        // Opening the asset by its path after the prefix proves the file ships and has at least
        // one byte.
        try (InputStream page = activity.getAssets().open(url.substring("file:///android_asset/".length()))) {
            assertTrue(page.read() >= 0);
        }
    }

    @Test
    public void loadsTheNavigationPageNamedInTheIntent() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Facebook68964.class)
                .putExtra("com.valtavio.BibleNIVStudyFree.NAVIGATION_PAGE", "/links.html");
        Facebook68964 activity = open(intent);
        assertEquals("file:///android_asset/Facebook68964/links.html", web(activity).getLastLoadedUrl());
    }

    @Test
    public void refreshSpinsWhileThePageLoadsAndReloadsIt() {
        Facebook68964 activity = open();
        assertNotNull(activity.refreshMenuItem);
        // The refresh item's action view is expanded while a load runs and collapsed when it
        // finishes.
        client(activity).onPageStarted(activity.webView, PAGE, null);
        assertTrue(activity.refreshMenuItem.isActionViewExpanded());
        client(activity).onPageFinished(activity.webView, PAGE);
        assertFalse(activity.refreshMenuItem.isActionViewExpanded());

        // Refresh still loads PAGE, the URL last reported through onPageStarted, not this URL
        // loaded after it.
        activity.webView.loadUrl("http://localhost:8765/other.html");
        assertTrue(activity.onOptionsItemSelected(activity.refreshMenuItem));
        assertEquals(PAGE, web(activity).getLastLoadedUrl());
    }

    @Test
    public void backWalksThePageHistoryBeforeLeaving() {
        Facebook68964 activity = open();
        // Two entries let back step once. The second press finds nothing earlier and finishes the
        // screen, so goBack stays at one call.
        web(activity).pushEntryToHistory(PAGE);
        web(activity).pushEntryToHistory("http://localhost:8765/next.html");
        pressBack(activity);
        assertEquals(1, web(activity).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        pressBack(activity);
        assertEquals(1, web(activity).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAfterThePageRendererDiedLeaves() {
        Facebook68964 activity = open();
        web(activity).pushEntryToHistory(PAGE);
        web(activity).pushEntryToHistory("http://localhost:8765/next.html");
        // Returning true claims the crash as handled. The screen then drops its WebView, so back
        // has no history to walk and leaves.
        assertTrue(client(activity).onRenderProcessGone(activity.webView, null));
        assertNull(activity.webView);
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    private static void pressBack(Facebook68964 activity) {
        // Both the down and up events are sent, as a key press on a device would send them.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void eachLinkKindGoesToAnotherAppThroughAnIntent() {
        Facebook68964 activity = open();
        // Each row holds the link, the expected action and the expected data. Only tel loses its
        // spaces and brackets: "+1 (555) 0100" dials "tel:+15550100".
        String[][] links = {
                {"tel:+1 (555) 0100", Intent.ACTION_DIAL, "tel:+15550100"},
                {"mailto:info@example.com", Intent.ACTION_VIEW, "mailto:info@example.com"},
                {"geo:0,0?q=Jerusalem", Intent.ACTION_VIEW, "geo:0,0?q=Jerusalem"},
                {"market://details?id=x.y", Intent.ACTION_VIEW, "market://details?id=x.y"},
                {"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc"},
        };
        for (String[] link : links) {
            assertTrue(link[0], follow(activity, link[0]));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(link[0], link[1], started.getAction());
            assertEquals(link[0], link[2], started.getData().toString());
        }

        // The body query becomes the sms_body extra, percent-decoded: "Hi%20there%26bye" gives "Hi
        // there&bye". The data keeps only sms:5550100.
        assertTrue(follow(activity, "sms:5550100?body=Hi%20there%26bye"));
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:5550100", sms.getDataString());
        assertEquals("Hi there&bye", sms.getStringExtra("sms_body"));

        assertTrue(follow(activity, "intent://open/item#Intent;scheme=demo;package=org.example.app;end"));
        Intent deep = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.example.app", deep.getPackage());
        assertEquals("demo://open/item", deep.getDataString());
    }

    @Test
    public void webLinksStayInTheWebView() {
        Facebook68964 activity = open();
        // http(s) links and asset links load in place and start no activity.
        assertFalse(follow(activity, "https://localhost:8765/a.html"));
        assertFalse(follow(activity, "file:///android_asset/Facebook68964/links.html"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void eachLinkKindShowsItsToastWhenNoAppTakesIt() {
        Facebook68964 activity = open();
        // From here every startActivity fails, so each link shows its own toast.
        noAppTakesAnything();
        // vnd.youtube and smsto links share the generic no-app message.
        Object[][] links = {
                {"tel:5550100", R.string.dialer_not_available},
                {"mailto:info@example.com", R.string.no_email_clients_configured},
                {"geo:0,0", R.string.no_app_found_to_open_map_location},
                {"market://details?id=x.y", R.string.no_app_found_to_open_market_link},
                {"vnd.youtube:abc", R.string.no_app_found_to_open_url},
                {"smsto:5550100", R.string.no_app_found_to_open_url},
        };
        for (Object[] link : links) {
            assertTrue(follow(activity, (String) link[0]));
            assertEquals((String) link[0], activity.getString((Integer) link[1]), ShadowToast.getTextOfLatestToast());
        }
        String deep = "intent://open/item#Intent;scheme=demo;package=org.example.app;end";
        assertTrue(follow(activity, deep));
        // For intent: links the message is formatted with the link itself as its argument.
        assertEquals(activity.getString(R.string.failed_to_open_url, deep), ShadowToast.getTextOfLatestToast());
        // No intent is recorded, because every start failed.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void blankPageAfterALinkRevertsToThatLink() {
        Facebook68964 activity = open();
        // A followed link is remembered, and an about:blank right after it loads PAGE again.
        follow(activity, PAGE);
        assertTrue(follow(activity, "about:blank"));
        assertEquals(PAGE, web(activity).getLastLoadedUrl());

        follow(activity, "tel:5550100");
        // Drops the first dial intent so the next read sees only what about:blank caused.
        shadowOf(activity).getNextStartedActivity();
        // After a tel link, about:blank starts the dial intent again instead of loading anything.
        assertTrue(follow(activity, "about:blank"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void failedLoadShowsTheDialogAndRetryReloads() {
        Facebook68964 activity = open();
        client(activity).onPageStarted(activity.webView, PAGE, null);
        // An error for the page that started blanks the view and shows a dialog offering Retry.
        client(activity).onReceivedError(activity.webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", PAGE);
        assertEquals("about:blank", web(activity).getLastLoadedUrl());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's effect needs a looper idle before the reload of PAGE shows.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAGE, web(activity).getLastLoadedUrl());
    }

    @Test
    public void errorsOfOtherResourcesOrOfAPausedScreenShowNoDialog() {
        Facebook68964 activity = open();
        client(activity).onPageStarted(activity.webView, PAGE, null);
        // The failing URL is not the page that started, so there is no dialog and the loaded page
        // stays.
        client(activity).onReceivedError(activity.webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", "http://localhost:8765/img.png");
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(activity.getString(R.string.Facebook68964_webview_content), web(activity).getLastLoadedUrl());

        // Once the screen is paused, a page error still blanks the view but shows no dialog.
        controller.pause();
        client(activity).onReceivedError(activity.webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", PAGE);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("about:blank", web(activity).getLastLoadedUrl());
    }

    @Test
    public void downloadIsHandedToAnAppThatViewsItsType() {
        Facebook68964 activity = open();
        String url = "http://localhost:8765/audio/a.pdf";
        // Arguments: URL, user agent, content disposition, MIME type and length.
        web(activity).getDownloadListener().onDownloadStart(url, "agent", "", "application/pdf", 10);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(url), view.getData());
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void downloadOfATypeNoAppViewsOpensItsUrl() {
        Facebook68964 activity = open();
        String url = "http://localhost:8765/audio/a.xyz";
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        // The browser's filter has a scheme but no type. The typed view intent finds no app, and
        // the URL-only intent reaches the browser, so the type ends up null.
        IntentFilter pages = new IntentFilter(Intent.ACTION_VIEW);
        pages.addCategory(Intent.CATEGORY_DEFAULT);
        pages.addDataScheme("http");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, pages);
        noAppTakesAnything();

        web(activity).getDownloadListener().onDownloadStart(url, "agent", "", "application/x-xyz", 10);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse(url), view.getData());
        assertNull(view.getType());
    }
}
