package com.mivorio.dev130378.app204275;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate lays the screen out through the subclass's setContentView()
 * hook, sets up the toolbar (the action bar) and the up navigation to the parent the subclass
 * names (the home, activity_000), and asks the subclass to load its ad once the screen is up.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Time after onCreate at which onDelayedAdLoad is called. */
    private static final long AD_LOAD_DELAY_MS = 1000;

    private final Handler adLoadHandler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Lays out the screen: the subclass calls setContentView(int) with its layout here. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /** A detail screen's up button goes back to the screen that opened it. */
    protected abstract boolean isDetailActivity();

    /** Whether the up button leads to the parent named by getParentClassNamesArray(). */
    protected abstract boolean isParentReachable();

    /** Class names of the parent screen, first loadable one wins. */
    public abstract String[] getParentClassNamesArray();

    /** When true, the window background takes the theme's window color (AppTheme.getWindowColor). */
    protected abstract boolean getHandleCustomWindowColor();

    /** The screen's title, for the screen's events; no analytics service is in the app. */
    protected abstract String getActivityTitleForAnalytics();

    /** The screen's kind ("Radio", "Website"), for the screen's events. */
    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getHandleCustomWindowColor()) {
            getWindow().setBackgroundDrawable(new ColorDrawable(AppTheme.getWindowColor(this)));
        }
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            }
            else {
                actionBar.hide();
            }
        }
        adLoadHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    /**
     * The subclass's onCreate has run, so the views its onToolbarSwatchReady colors exist. The
     * toolbar shows the theme's primary color; the text color is left to the subclass (-1),
     * which takes it from its toolbar theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled() && getSupportActionBar() != null) {
            TypedArray a = obtainStyledAttributes(new int[]{R.attr.colorPrimary});
            int toolbarColor = a.getColor(0, -1);
            a.recycle();
            onToolbarSwatchReady(toolbarColor, -1);
        }
    }

    @Override
    protected void onDestroy() {
        adLoadHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Called once, a moment after onCreate; subclasses load their ad here. */
    public void onDelayedAdLoad() {
    }

    /**
     * Toolbar colors for the subclass's own views: the toolbar's background color and its text
     * color, each -1 when not known.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    protected void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        }
        else {
            setTitle(titleRes);
        }
    }

    /**
     * Adds the menu items every screen shares (About, settings) after the subclass's own, when
     * addCommonItems is true.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        if (addCommonItems) {
            inflater.inflate(R.menu.mivorio_base_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            if (isDetailActivity()) {
                finish();
                return true;
            }
            if (isParentReachable()) {
                Class<? extends Activity> parent = getParentClass();
                if (parent != null) {
                    Intent intent = new Intent(this, parent);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                    return true;
                }
            }
        }
        else if (id == R.id.menu_about) {
            startActivity(new Intent(this, MivorioAboutActivity.class));
            return true;
        }
        else if (id == R.id.menu_settings) {
            startActivity(new Intent(this, MivorioPreferencesActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first class of getParentClassNamesArray() that is an activity other than this one. */
    private Class<? extends Activity> getParentClass() {
        String[] names = getParentClassNamesArray();
        if (names == null) {
            return null;
        }
        for (String name : names) {
            try {
                Class<?> c = Class.forName(name);
                if (Activity.class.isAssignableFrom(c) && c != getClass()) {
                    return c.asSubclass(Activity.class);
                }
            }
            catch (ClassNotFoundException ignored) {
            }
        }
        return null;
    }

    /**
     * Tells a screen whether its parent can be reached with the toolbar's up button: true when
     * the screen names a parent activity that exists in the app. The style is the navigation
     * style the screen asks for; the toolbar's up arrow ("material") is the only one the app has.
     */
    public static class ParentChecker {
        public boolean isReachable(MivorioActivity activity, String style) {
            return activity.getParentClass() != null;
        }
    }
}
