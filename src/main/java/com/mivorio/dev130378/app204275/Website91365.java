/*
 * Hosts one WebView that shows a bundled asset page named by an intent extra, a restored session,
 * or a default URL from resources, and decides per link whether to load it in place or hand it to
 * another app. WebViewClientImpl routes every navigation through handleUrlLoading, records the
 * last handled URL in lastUrl so a later about:blank load can replay it, and toggles pageLoading
 * and the refresh action view around each load. WebChromeClientImpl raises storage quotas and
 * answers geolocation prompts. A prompt's callback and origin are parked in geoCallback and
 * geoOrigin until onRequestPermissionsResult delivers the runtime permission answer. Pause and
 * resume are forwarded to the WebView by reflection, and cookie syncing is started and stopped to
 * match.
 */
package com.mivorio.dev130378.app204275;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website91365 extends MivorioActivity {
    WebView webView;
    /**
     * Starts as WHITE so onCreate can tell it was not set elsewhere; only in that case is it
     * replaced by the theme's window color.
     */
    int windowColor = Color.WHITE;
    MenuItem refreshItem;
    private int lastErrorCode = -1;
    /**
     * When true, handleUrlLoading sends non-internal links out to a browser; when false, sms and
     * smsto links go through openExternalUri instead.
     */
    private boolean externalLinksEnabled = false;
    /**
     * True between onPageStarted and onPageFinished; onCreateOptionsMenu reads it so a menu built
     * mid-load still shows the loading indicator.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and every answer given in
     * onGeolocationPermissionsShowPrompt.
     */
    private boolean geolocationEnabled = false;
    /**
     * Together with geoOrigin, holds a pending geolocation prompt while a rationale dialog or
     * permission request is outstanding; onRequestPermissionsResult invokes it once and then
     * clears both.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
     * recognize the geolocation answer.
     */
    private final static int GEOLOCATION_PERMISSIONS_REQUEST = 1;
    private static String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Drives five zoom-related settings in onCreate together, so changing it switches pinch zoom,
     * overview mode and wide viewport as a group.
     */
    private boolean zoomEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker featureChecker = new MivorioActivity.ParentChecker();


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website91365_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean isParentReachable() {
        return featureChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checked before anything else reads windowColor, so the theme color is in place for the
        // rest of setup.
        if (windowColor == Color.WHITE) {
            windowColor = AppTheme.getWindowColor(this);
        }
        setToolbarTitle(R.string.Website91365_activity_title);
        // The sync manager must exist before onResume, onPause and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);

        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new WebChromeClientImpl());
        // Geolocation is switched on in settings only when the flag is set; prompts are still
        // answered by WebChromeClientImpl either way.
        if (this.geolocationEnabled)
            this.webView.getSettings().setGeolocationEnabled(true);
        this.webView.setWebViewClient(new WebViewClientImpl());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Path is built from the package name, so for a package com.example it becomes
        // /data/data/com.example/databases/.
        this.webView.getSettings().setDatabasePath("/data/data/"+getPackageName()+"/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);

        // Both settings exist only from API 21: mixed content follows the compatibility policy,
        // and third-party cookies are accepted for this view.
        if (Build.VERSION.SDK_INT >= 21) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(PluginState.ON);
        }

        // Zoom gestures follow zoomEnabled while the on-screen zoom buttons stay hidden.
        this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are not fetched by the WebView; the URL and MIME type go to an ACTION_VIEW
        // intent, and if no activity can take it the URL is opened through BrowserLauncher
        // instead.
        this.webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                    BrowserLauncher.openUrl(webView.getContext(), url);
                }
            }

        });

        // The first page is chosen in order: a non-empty navigation extra, then saved WebView
        // state, then the default URL resource.
        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
            page = intent.getStringExtra("com.mivorio.dev130378.app204275.NAVIGATION_PAGE");
        }

        if((page != null) && ( page.equals("") == false )){
            page = "file:///android_asset/Website91365"+page;
            this.webView.loadUrl(page);
        }
        else if (savedInstanceState != null) {
            // Only reached without a usable extra, so an explicit page request wins over the
            // restored history.
            this.webView.restoreState(savedInstanceState);
        }
        else {
            this.webView.loadUrl(getString(R.string.Website91365_webview_content));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so startRefreshAnimation and onPageFinished can expand and collapse its action view
        // later.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading)
            startRefreshAnimation();
         return  super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

    	switch (item.getItemId())
    	{
    		case R.id.refresh:

    	        	// The reload happens only if the WebView was assigned in onCreate; the item is
    	        	// reported as handled either way.
    	        	if (this.webView != null)
    	        		this.webView.reload();

    			return true;

    		default:

    			return super.onOptionsItemSelected(item);
    	}
    }

    /**
     * Uses the refresh item's expanded action view as the loading indicator; before the menu
     * exists refreshItem is null and nothing happens, and onCreateOptionsMenu catches up using
     * pageLoading.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }

    /**
     * Calls a public no-argument WebView method by name through reflection. A missing method or a
     * failing call is swallowed, so the pause and resume forwarding is best effort and never stops
     * the activity lifecycle.
     */
    private void invokeWebViewMethod(String methodName) {
        if (this.webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(this.webView);
            }
            catch (NoSuchMethodException ignored) {
            }
            catch (IllegalAccessException ignored) {
            }
            catch (InvocationTargetException ignored) {
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        // Cookie syncing runs only while the activity is in the foreground and is stopped again in
        // onPause.
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate so the WebView's history survives recreation.
        this.webView.saveState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's history; only when there is nothing to go back to does
        // default key handling run.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    private final class WebViewClientImpl extends WebViewClient {
        /**
         * Last URL loaded, handed to another app, or rejected; read by the about:blank branch of
         * handleUrlLoading to replay it.
         */
        String lastUrl = "";

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Set before the animation starts, so a menu created during the load also starts it.
            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null)
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            
            // Cookies are flushed after every finished page, not only on pause.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        	return super.shouldInterceptRequest(view, url);
        }
    	
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based callback from API 24 funnels into the same handleUrlLoading as the
            // string-based one.
            return handleUrlLoading(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result = false;

            // A null or empty URL is consumed without loading anything, but it still replaces
            // lastUrl.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            else {
                result = handleUrlLoading(view, Uri.parse(url));
            }
            
            return result;
        }
        
        /**
         * Returns true when the link was dealt with here and the WebView must not load it, false
         * to let the WebView load it. Branch order matters: app links, tel, mailto, geo, market
         * and vnd.youtube are checked before the external-links policy, so a mailto link goes to
         * the mail branch even when externalLinksEnabled is true.
         */
        private boolean handleUrlLoading(WebView view, Uri uri) {
        	
        	String scheme = uri.getScheme();
            String strUrl = uri.toString();
            if(UriChecker.isAppLink(uri))
            {
                // The link counts as handled even when opening fails; the user just gets a toast
                // naming the URL.
                if(BrowserLauncher.openAppLink(Website91365.this, uri) == false)
                {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                    UriChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT)
                            .show();
                }

                lastUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme))
            {
                // Phone links open the dialer with the number filled in through ACTION_DIAL rather
                // than placing a call.
                Uri target = IntentFactory.adjustUri(UriChecker.toDialUri(uri), 5432);
                startIntentAction(Intent.ACTION_DIAL, target, R.string.dialer_not_available);
                return true;
            }
            else if (externalLinksEnabled == false && ("sms".equals(scheme) || "smsto".equals(scheme)))
            {
                Uri target = IntentFactory.adjustUri(uri, 5432);
                openExternalUri(target, scheme);
                return true;
            }
            else if ("mailto".equals(scheme))
            {
                Uri target = IntentFactory.adjustUri(uri, 5418);
                startIntentAction(Intent.ACTION_VIEW, target, R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme))
            {
                Uri target = IntentFactory.adjustUri(uri, 5418);
                startIntentAction(Intent.ACTION_VIEW, target, R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme))
            {
                Uri target = IntentFactory.adjustUri(uri, 5432);
                startIntentAction(Intent.ACTION_VIEW, target, R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme))
            {
                Uri target = IntentFactory.adjustUri(uri, 5383);
                startIntentAction(Intent.ACTION_VIEW, target, R.string.no_app_found_to_open_url);
                return true;
            }
            else if(externalLinksEnabled)
            {
                Uri externalUri = null;
                String externalUrl = null;
                try
                {
                    // Returning false here lets the WebView load the page itself, and lastUrl
                    // records it.
                    if (UriChecker.isInternalUri(uri))
                    {
                        lastUrl = strUrl;
                        return false;
                    }
                    else
                    {
                        externalUri = IntentFactory.toExternalUri(uri);
                        externalUrl = externalUri.toString();
                        try
                        {
                            // A missing browser is reported by its own toast, and the link still
                            // counts as handled.
                            BrowserLauncher.openUrl(view.getContext(), externalUrl);
                        }
                        catch(android.content.ActivityNotFoundException e)
                        {
                            Toast.makeText(
                                    getApplicationContext(),
                                    R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT)
                                    .show();
                        }
                        lastUrl = externalUrl;
                        return true;
                    }
                }
                catch(Exception e)
                {
                    /* eat it, just don't clutter the UI with these exceptions */
                }

                // Reached only when the check, the conversion or the launch threw. The toast names
                // the original URI unless a converted external URI was already produced, in which
                // case that URI is shown and recorded instead.
                if (UriChecker.isInternalUri(uri))
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                    UriChecker.formatDisplayUrl(UriChecker.getDisplayUrl(uri))), Toast.LENGTH_SHORT)
                            .show();
                else if(externalUri != null)
                {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                    UriChecker.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT)
                            .show();
                    lastUrl = externalUrl;
                    return true;
                }
                else
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                    UriChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT)
                            .show();

                // Failures on the original URI are recorded too, so an about:blank load afterwards
                // will replay it.
                lastUrl = strUrl;
                return true;
            }
            else if("file:///android_asset/webkit/".equals(strUrl))
            {
                return false;
            }
            else if("about:blank".equalsIgnoreCase(strUrl)) {

                Uri last = Uri.parse(lastUrl);
                boolean isSpecialLink = false;
                if(last != null) {
                    String lastScheme = last.getScheme();
                    isSpecialLink = "mivorio".equals(lastScheme);
                    isSpecialLink |= "tel".equals(lastScheme);
                    isSpecialLink |= "mailto".equals(lastScheme);
                    isSpecialLink |= "geo".equals(lastScheme);
                    isSpecialLink |= "market".equals(lastScheme);
                    isSpecialLink |= "vnd.youtube".equals(lastScheme);
                    isSpecialLink |= "sms".equals(lastScheme);
                    isSpecialLink |= "smsto".equals(lastScheme);
                }

                if(isSpecialLink)
                {
                    // last is not about:blank when its scheme is special, so this recursive call
                    // lands in a scheme branch and does not loop.
                    handleUrlLoading(view, last);
                    return true;
                }
                else {
                    view.loadUrl(lastUrl);
                    return true;
                }
            }
            else
            {
                // Any other URL, such as a plain web link while external links are disabled, loads
                // in the WebView and becomes lastUrl.
                lastUrl = strUrl;
                return false;
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        private boolean openExternalUri(Uri uri, String scheme) {
            boolean result = false;
            // lastUrl is set before the launch, so it is recorded even if no SMS app is found.
            lastUrl = uri.toString();
            try {
                Intent intent = BrowserLauncher.createSmsIntent(uri, scheme);
                startActivity(intent);
                result = true;
            } catch(Exception e) {
                // Any launch failure, not only a missing activity, shows the same toast and leaves
                // the result false.
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return result;
        }

        private boolean startIntentAction(String action, Uri uri, int error_message_resource) {
            // Records the target before launching, which lets the about:blank branch send the same
            // intent again.
            lastUrl = uri.toString();
            boolean result = false;
            try {
                Intent startIntent = new Intent(action, uri);
                startActivity(startIntent);
                result = true;
            } catch(Exception e) {
                // A resource id of 0 suppresses the toast, so failures can stay silent.
                if (error_message_resource != 0)
                    Toast.makeText(getApplicationContext(), error_message_resource, Toast.LENGTH_SHORT).show();
            }
            return result;
        }

    };
    
    private final class WebChromeClientImpl extends WebChromeClient {

    	@Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
        		long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            
        	// The new quota is twice the estimate, so an estimated 5,000,000 bytes gets a
        	// 10,000,000-byte quota, leaving room before the next request.
        	long newQuota = estimatedSize * 2;
            quotaUpdater.updateQuota(newQuota);
        }


        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // With geolocation disabled every origin is denied, and the retain flag is false so
            // the denial is not remembered.
            if (geolocationEnabled == false)
                callback.invoke(origin, false, false);
            else {
                // Both fine and coarse location must already be granted to allow at once; retain
                // is false, so the WebView asks again on later prompts.
                if(ContextCompat.checkSelfPermission(Website91365.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Website91365.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                }
                else {
                    // Stored before asking, because the answer arrives later through the dialog
                    // listeners or onRequestPermissionsResult.
                    geoCallback = callback;
                    geoOrigin = origin;
                    // When the system suggests explaining, a dialog comes first: OK moves on to
                    // the permission request, while Cancel or dismissing it denies at once using
                    // the stored callback.
                    if(ActivityCompat.shouldShowRequestPermissionRationale(Website91365.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website91365.this, Manifest.permission.ACCESS_COARSE_LOCATION) ){
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website91365.this, locationPermissions, GEOLOCATION_PERMISSIONS_REQUEST);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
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
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website91365.this);

                        builder.setMessage(message)
                                .setPositiveButton(android.R.string.ok, clickListener)
                                .setNegativeButton(android.R.string.cancel, clickListener)
                                .setOnCancelListener(cancelListener)
                                .create().show();
                    } else {
                        // Without a rationale the system permission dialog is shown directly, and
                        // its result comes back to onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Website91365.this, locationPermissions, GEOLOCATION_PERMISSIONS_REQUEST);
                    }
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only this activity's geolocation request with a pending callback is handled here; any
        // other result goes to the superclass.
        if(requestCode == GEOLOCATION_PERMISSIONS_REQUEST && geoCallback != null && geoOrigin != null){
            boolean allGranted = true;
            // An empty result array, as when the request is interrupted, counts as a denial, as
            // does any single permission that was not granted.
            if(grantResults.length > 0) {
                for(int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
            }
            else {
                allGranted = false;
            }
            // The pending prompt is answered once and then forgotten, so a repeated result cannot
            // invoke a stale callback.
            geoCallback.invoke(geoOrigin, allGranted, false);
            geoCallback = null;
            geoOrigin = null;
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
    }

}
