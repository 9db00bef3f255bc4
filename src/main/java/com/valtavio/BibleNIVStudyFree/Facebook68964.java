/*
 * Hosts one WebView that shows a configured start page, a bundled asset page named by an intent
 * extra, or restored state. Every link the page follows goes through UrlWebViewClient.handleUrl,
 * which hands special schemes (and, when handleInternally is set, non-web links) to other apps
 * through intents and lets ordinary links load in place. LocationChromeClient answers page
 * geolocation prompts, parking the WebView callback in geoCallback/geoOrigin while a runtime
 * location permission request is pending; onRequestPermissionsResult completes it. currentUrl, set
 * in onPageStarted, is shared by the refresh item, the error dialog's Retry and the error filter,
 * while resumed gates whether that dialog may appear.
 */
package com.valtavio.BibleNIVStudyFree;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Facebook68964 extends AndromoActivity
{

    /**
     * -1 means no index yet; onCreate fills it from ShareHelper.getActivityIndex.
     */
    int shareId = -1;

    private int fallbackCode = -1;
    /**
     * When true, sms/smsto links skip their dedicated branch, and every link not matched by the
     * earlier scheme checks goes through the launch-or-load branch in handleUrl.
     */
    private boolean handleInternally = false;
    /**
     * Remembers that a load is in progress, so onCreateOptionsMenu, which can run after
     * onPageStarted, can start the spinner on the new menu item.
     */
    private boolean refreshSpinning = false;
    /**
     * When false, onCreate leaves WebView geolocation off and LocationChromeClient denies every
     * prompt without asking.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the zoom, overview-mode and wide-viewport settings together in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * True between onResume and onPause; handleError only shows its dialog while this holds.
     */
    private boolean resumed;

	WebView webView;
    /**
     * Last non-blank URL that started loading; handleError ignores errors for any other URL, and
     * refresh and Retry reload it.
     */
    private String currentUrl;
	

    /**
     * Pending geolocation prompt, kept until onRequestPermissionsResult or a rationale-dialog
     * button answers it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Both location permissions are requested together under request code 1, and the prompt is
     * allowed only if every returned result is granted.
     */
    private static String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Static, so one navigator serves all instances; isParentReachable asks it.
     */
    private static AndromoActivity.ActivityNavigator navigator = new AndromoActivity.ActivityNavigator();

    final class UrlWebViewClient extends WebViewClient {
        /**
         * Last URL handled, launched or allowed to load; the about:blank branch of handleUrl
         * replays it.
         */
        String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
                String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clearing the flag first keeps a menu created later from restarting the spinner;
            // collapsing the action view stops it.
            refreshSpinning = false;
            if (refreshMenuItem != null) {
                MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            // Writes the session's cookies to persistent storage after each finished page.
            CookieSyncManager.getInstance().sync();
            // about:blank is what handleError loads over a failed page; clearing history means the
            // back key then leaves the activity instead of returning to the blank or failed page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Blank pages are not recorded, so Retry and refresh still target the real page after
            // an error replaced it.
            if (!url.equals("about:blank")) currentUrl = url;

            refreshSpinning = true;
            startRefreshSpinning();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older overload, which reports the failing URL directly; both overloads funnel into
            // handleError.
            handleError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Newer overload; it also fires for failed subresources, which handleError drops by
            // comparing with currentUrl.
            handleError(view, request.getUrl().toString());
        }

        /**
         * Destroys and drops the WebView when its renderer dies; every later use of webView in
         * this class checks for null first, so refresh, back, state saving and pause/resume then
         * do nothing.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true; // report it as handled so the app is not killed
        }

        private void handleError(WebView view, String url) {
            // Only an error for the main page being loaded is handled; errors on images or scripts
            // of that page are ignored.
            if (currentUrl == null || !currentUrl.equals(url)) return;

            // stop loading the failed page
            view.loadUrl("about:blank");

            // Showing a dialog while paused or finishing could fail or appear over another screen,
            // so the blank page is shown alone.
            if (resumed && !isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Facebook68964.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (currentUrl != null) {
                            // currentUrl still names the failed page, because the blank page
                            // loaded above was not recorded.
                            view.loadUrl(currentUrl);
                        }
                    }

                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }

        /**
         * Records the URI in lastUrl before launching so the about:blank branch can replay it;
         * returns false and, unless errorMessageRes is 0, shows that message when no activity can
         * take the intent.
         */
        private boolean startIntent(String action, Uri uri, int errorMessageRes) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch (Exception e) {
                if (errorMessageRes != 0)
                    Toast.makeText(getApplicationContext(), errorMessageRes, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * Same as startIntent but lets LinkLauncher build the intent for the scheme, and always
         * reports failures with the generic no-app message.
         */
        private boolean openExternal(Uri uri, String scheme) {
            lastUrl = uri.toString();
            boolean result = false;
            try {
                Intent intent = LinkLauncher.buildIntent(uri, scheme);
                startActivity(intent);
                result = true;
            }
            catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return result;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed: returning true cancels the load.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            return handleUrl(view, Uri.parse(url));
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        /**
         * Returns true when the WebView must not load the URI itself and false to let it load.
         * Checks run in order: deep links, then the fixed special schemes, then handleInternally,
         * then the asset webkit page, then about:blank, then everything else loads in place.
         * Branches that only launch an intent fall through to the final return true.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            if (LinkUtils.isDeepLink(uri)) {
                if (!LinkLauncher.openDeepLink(Facebook68964.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, LinkUtils.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme)) {
                // The phone URI is normalized by LinkUtils, transformed and opened with
                // ACTION_DIAL, which shows the number in the dialer without placing the call.
                startIntent(Intent.ACTION_DIAL, UriTransformer.transform(LinkUtils.getPhoneUri(uri), 5432), R.string.dialer_not_available);
            }
            else if (!handleInternally && (
                    "sms".equals(scheme) || "smsto".equals(scheme))) {
                openExternal(UriTransformer.transform(uri, 5432), scheme);
            }
            else if ("mailto".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, UriTransformer.transform(uri, 5418), R.string.no_email_clients_configured);
            }
            else if ("geo".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, UriTransformer.transform(uri, 5418), R.string.no_app_found_to_open_map_location);
            }
            else if ("market".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, UriTransformer.transform(uri, 5432), R.string.no_app_found_to_open_market_link);
            }
            else if ("vnd.youtube".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, UriTransformer.transform(uri, 5383), R.string.no_app_found_to_open_url);
            }
            else if (handleInternally) {
                boolean success = false;
                Uri externalUri = null;
                String externalUrl = null;
                try {
                    if (LinkUtils.isWebLink(uri)) {
                        success = false;
                        lastUrl = url;
                    }
                    else {
                        externalUri = UriTransformer.toExternal(uri);
                        externalUrl = externalUri.toString();
                        try {
                            LinkLauncher.openUrl(view.getContext(), externalUrl);
                        }
                        catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        success = true;
                        lastUrl = externalUrl;
                    }
                    return success;
                }
                catch (Exception e) {
                    // fall through and show error
                }

                // opening the URL failed
                if (LinkUtils.isWebLink(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, LinkUtils.shortenForDisplay(LinkUtils.getDisplayText(uri))), Toast.LENGTH_SHORT).show();
                }
                else if (externalUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, LinkUtils.getDisplayText(externalUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = externalUrl;
                    return true;
                }
                else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, LinkUtils.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = url;
                return true;
            }
            else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(url)) {
                // don't load blank pages, revert to last page
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    String sc = lastUri.getScheme();
                    boolean specialScheme = "andromo".equals(sc) ||
                            "tel".equals(sc) ||
                            "mailto".equals(sc) ||
                            "geo".equals(sc) ||
                            "market".equals(sc) ||
                            "vnd.youtube".equals(sc) ||
                            "sms".equals(sc) ||
                            "smsto".equals(sc)
                            ;

                    if (specialScheme) {
                        handleUrl(view, lastUri);
                    }
                    else {
                        view.loadUrl(lastUrl);
                    }
                }
                else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }
            else {
                lastUrl = uri.toString();
                return false;
            }

            // Reached only from branches that handed the URI to another app.
            return true;
        }
    }

    /**
     * Answers page geolocation prompts in one of three ways: deny outright, request the runtime
     * permissions, or allow at once.
     */
    final class LocationChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                                                       final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                // The final false asks the WebView not to remember the decision, so the page is
                // asked again next time.
                callback.invoke(origin, false, false); // deny without asking
            }
            else if (ContextCompat.checkSelfPermission(Facebook68964.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(Facebook68964.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Parked until the permission result or a dialog button answers it; a newer prompt
                // overwrites an unanswered one.
                geoCallback = callback;
                geoOrigin = origin;

                // A rationale dialog is shown first when the system says one is due; OK requests
                // the permissions, while Cancel and back-dismissal both deny.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook68964.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Facebook68964.this,
                                Manifest.permission.ACCESS_COARSE_LOCATION)) {

                    String msg = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    geoCallback.invoke(geoOrigin, false, false);
                                    break;

                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Facebook68964.this, locationPermissions, 1);
                                    break;
                            }

                        }
                    };

                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(Facebook68964.this);
                    builder.setMessage(msg)
                            .setPositiveButton(android.R.string.ok, buttonListener)
                            .setNegativeButton(android.R.string.cancel, buttonListener)
                            .setOnCancelListener(cancelListener)
                            .create()
                            .show();
                } else {
                    // The result arrives in onRequestPermissionsResult under request code 1.
                    ActivityCompat.requestPermissions(Facebook68964.this, locationPermissions, 1);
                }
            }
            else {
                // Both permissions are already granted, so the origin is allowed without asking.
                callback.invoke(origin, true, false);
            }
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page estimated it needs, for example 5 MB estimated gives
            // a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
     }

    /**
     * Calls the named no-argument WebView method by reflection; a missing method or a failure
     * inside it is silently ignored, and nothing happens without a WebView.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(name);
                m.invoke(webView);
            }
            catch (NoSuchMethodException e) {
            }
            catch (IllegalAccessException e) {
            }
            catch (InvocationTargetException e) {
            }
        }
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
            case R.id.refresh:
                // currentUrl is preferred over reload() because after an error the WebView holds
                // about:blank; reload() is used only before any page has started.
                if (webView != null) {
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    }
                    else {
                        webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
		}
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Facebook68964_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(shareId == -1)
			shareId = ShareHelper.getActivityIndex(this);	

		setToolbarTitle(R.string.Facebook68964_activity_title);
		
		// CookieSyncManager.getInstance, used in onPageFinished, onPause and onResume, needs this
		// instance created first.
		CookieSyncManager.createInstance(this);
		
		webView = (WebView)findViewById(R.id.webView1);
		// The chrome client is attached before geolocation is enabled, so prompts reach
		// LocationChromeClient.
		webView.setWebChromeClient(new LocationChromeClient());

        if (geolocationEnabled) {
            // location permission is requested by the WebChromeClient
    		webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new UrlWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web databases are stored under the app's private data directory, named from its package.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

        // From API 21, allows mixed HTTP/HTTPS content in compatibility mode and accepts
        // third-party cookies for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // The on-screen zoom buttons stay hidden, so zooming is by pinch only.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);

        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to any app that views the URL with its MIME type, falling back to
        // LinkLauncher.openUrl when none exists.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException ex) {
                    LinkLauncher.openUrl(webView.getContext(), url);
                }
            }
        });
		String navigationPage = "";

        Intent intent = getIntent();
        if(intent != null)
            navigationPage = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.NAVIGATION_PAGE");

		// Without a navigation extra the WebView restores saved state when recreated, otherwise
		// loads the configured start page.
		if(navigationPage == null || navigationPage.equals(""))
        {
        	if(savedInstanceState != null) {
        		webView.restoreState(savedInstanceState);
            }
            else {
        		webView.loadUrl(getString(R.string.Facebook68964_webview_content));
            }
        }
        else
        {
            // The extra is appended to the asset prefix with no separator, so it must carry its
            // own leading slash.
            String page = "file:///android_asset/Facebook68964" + navigationPage;

		    webView.loadUrl(page);
        }

        // Loads the content-placement ad into the layout below the WebView; onDelayedAdLoad
        // repeats this.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdOptions.Placement.CONTENT, false);
	}

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is decided by the shared navigator for the "material" style.
        return navigator.canNavigateToParent(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {

	    // The back key first walks the WebView's own history and only leaves the activity when
	    // there is none.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	 }


	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the WebView's history into the bundle that onCreate later restores.
		if (webView != null)
			webView.saveState(outState);
	}


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Null until onCreateOptionsMenu runs, so every use checks it first.
     */
    MenuItem refreshMenuItem;

    /**
     * The spinner is the item's expanded action view; onPageFinished collapses it.
     */
    final protected void startRefreshSpinning() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // The menu can be created after a page already started, so the pending spin is replayed
        // here.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (refreshSpinning) {
            startRefreshSpinning();
        }

        return super.onCreateOptionsMenu(menu);
    }

    /*
        AdLoader Callbacks
    */
    @Override
    public void onDelayedAdLoad() {
        // Repeats the ad request that onCreate made, into the same layout.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdOptions.Placement.CONTENT, false);
    }

    /*
	   Permissions Support
	*/

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (geoCallback != null && geoOrigin != null) {
                    // An empty results array denies, since allowed starts false when no results
                    // came back; otherwise every result must be granted.
                    boolean allowed = grantResults.length > 0;
                    if (grantResults.length > 0) {
                        for (int result : grantResults) {
                            if (result != PackageManager.PERMISSION_GRANTED) {
                                allowed = false;
                                break;
                            }
                        }
                    }

                    geoCallback.invoke(geoOrigin, allowed, false);
                    // Clearing the pending prompt ensures each callback is answered only once.
                    geoCallback = null;
                    geoOrigin = null;
                    break;
                }
                // no pending geolocation prompt, let the superclass handle it

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pauses the WebView through reflection and stops periodic cookie syncing until onResume
        // restarts both.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();

        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();

        // Set last so the error dialog is allowed only once the activity is fully resumed.
        resumed = true;
    }


}
