package com.mivorio.dev130378.app204275;

import android.net.Uri;

/**
 * Sorts and shows the links a web screen meets.
 */
public final class UriChecker {

    /** Where the app's own pages are: the assets. */
    private static final String ASSET_PREFIX = "file:///android_asset/";

    private UriChecker() {
    }

    /** A link to one of the app's own screens ("mivorio:"). */
    public static boolean isAppLink(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    /** A link to one of the app's own pages (in the assets), which the screen shows itself. */
    public static boolean isInternalUri(Uri uri) {
        return uri.toString().startsWith(ASSET_PREFIX);
    }

    /** The link as a person reads it: escapes (%20 ...) decoded. */
    public static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** A display URL of one of the app's own pages, shown as its page path within the assets. */
    public static String formatDisplayUrl(String displayUrl) {
        if (displayUrl.startsWith(ASSET_PREFIX)) {
            return displayUrl.substring(ASSET_PREFIX.length());
        }
        return displayUrl;
    }

    /**
     * A "tel:" link as the dialer takes it: the number alone, also from the "tel://number" form
     * some pages use.
     */
    public static Uri toDialUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        if (number.startsWith("//")) {
            number = number.substring(2);
        }
        return Uri.fromParts("tel", number, null);
    }
}
