package com.mivorio.dev130378.app204275;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Starts the apps that take the links the app cannot show itself: the browser, the email app,
 * the messaging app, and the app's own screens for "mivorio:" links.
 */
public final class BrowserLauncher {

    private BrowserLauncher() {
    }

    /**
     * Opens the URL in the browser (or the app that takes its scheme).
     *
     * @throws ActivityNotFoundException when no app takes it
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(context, intent);
    }

    /**
     * Opens the app's screen a "mivorio://ScreenClass/page" link names (ScreenClass is a screen's
     * class name in the app's package); the path, when there is one, is handed to the screen as
     * the page to open. Returns false when no such screen exists.
     */
    public static boolean openAppLink(Context context, Uri uri) {
        String screen = uri.getHost();
        if (screen == null || screen.length() == 0) {
            return false;
        }
        Class<?> screenClass;
        try {
            screenClass = Class.forName(context.getPackageName() + "." + screen);
        }
        catch (ClassNotFoundException e) {
            return false;
        }
        if (!Activity.class.isAssignableFrom(screenClass)) {
            return false;
        }
        Intent intent = new Intent(context, screenClass);
        String page = uri.getPath();
        if (page != null && page.length() > 1) {
            intent.putExtra("com.mivorio.dev130378.app204275.NAVIGATION_PAGE", page);
        }
        try {
            startActivity(context, intent);
            return true;
        }
        catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * An intent that opens the messaging app for an "sms:" or "smsto:" link; a "body" parameter
     * of the link becomes the message text.
     */
    public static Intent createSmsIntent(Uri uri, String scheme) {
        String recipients = uri.getSchemeSpecificPart();
        String body = null;
        int query = recipients.indexOf('?');
        if (query >= 0) {
            Uri params = Uri.parse("sms://x" + recipients.substring(query));
            body = params.getQueryParameter("body");
            recipients = recipients.substring(0, query);
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, recipients, null));
        if (body != null) {
            intent.putExtra("sms_body", body);
        }
        return intent;
    }

    /**
     * Opens the email app on a new message; a toast tells when no email app is set up.
     */
    public static void composeEmail(Context context, String address, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            startActivity(context, intent);
        }
        catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_email_clients_configured, Toast.LENGTH_SHORT).show();
        }
    }

    private static void startActivity(Context context, Intent intent) {
        // Outside an activity there is no task to start into.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
