package com.mivorio.dev130378.app204275;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's version as the package manager reports it.
 */
public final class VersionInfo {

    private VersionInfo() {
    }

    /**
     * Returns the versionName of this app's package, or null if the package manager does not
     * know the package.
     */
    public static String getVersionName(final Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
