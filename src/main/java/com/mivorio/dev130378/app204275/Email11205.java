package com.mivorio.dev130378.app204275;

import android.content.Context;
import android.content.res.Resources;

/**
 * Helper class to compose an email from the configured string resources.
 */
public class Email11205 {
    /**
     * Compose and start an email intent.
     * @param context The Context.
     */
    public void runIntent(final Context context) {
        // Strings come from the application context, but the caller's own context is still the one
        // handed to the email launcher.
        final Context appContext = context.getApplicationContext();
        final Resources res = appContext.getResources();

        BrowserLauncher.composeEmail(context,
                res.getString(R.string.Email11205_address),
                res.getString(R.string.Email11205_subject),
                res.getString(R.string.Email11205_text)
        );
    }
}
