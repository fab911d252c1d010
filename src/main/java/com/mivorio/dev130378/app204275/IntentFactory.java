package com.mivorio.dev130378.app204275;

import android.net.Uri;

import java.util.Locale;

/**
 * Makes the URIs a web screen hands to other apps.
 */
public final class IntentFactory {

    private IntentFactory() {
    }

    /**
     * The URI with its scheme in lower case ("TEL:", "Mailto:" as pages may write them), which
     * intent filters match on. The code tells which kind of link this is, for the screen's
     * events; no analytics service is in the app, so it does not change the URI.
     */
    public static Uri adjustUri(Uri uri, int code) {
        String scheme = uri.getScheme();
        if (scheme == null || scheme.equals(scheme.toLowerCase(Locale.ROOT))) {
            return uri;
        }
        return uri.buildUpon().scheme(scheme.toLowerCase(Locale.ROOT)).build();
    }

    /**
     * The URI to hand to the browser: a link without a scheme ("www.example.com") is taken as
     * http.
     */
    public static Uri toExternalUri(Uri uri) {
        if (uri.getScheme() == null) {
            return Uri.parse("http://" + uri.toString());
        }
        return uri;
    }
}
