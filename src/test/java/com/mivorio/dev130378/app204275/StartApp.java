/*
 * Drives the app by hand rather than asserting anything: it builds the home, follows the
 * comma-separated click list, then prints and screenshots the last screen. For each text, find
 * searches the visible views depth-first for matching text or content description, and click sends
 * the click to the nearest list row or clickable ancestor. When no visible view shows the text,
 * clickListItem looks for a list item whose string equals it. After each click, Host.idle runs the
 * looper and services, and a started activity with a component is built from its intent and
 * becomes the current screen. Native graphics mode makes draw produce real pixels for the PNG.
 */
package com.mivorio.dev130378.app204275;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host here (README): MivorioApplication, then the home screen.
 * -Dclick="Entry,Button,..." clicks the views showing those texts in turn, following each screen they start.
 * Prints the visible text of the screen it ends on and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Activity activity = Robolectric.buildActivity(Activity000.class).setup().get();
        // Without the property the split yields one empty entry, which is skipped, so only the
        // home is printed.
        for (String text : System.getProperty("click", "").split(",")) {
            if (text.trim().isEmpty()) {
                continue;
            }
            View view = find(activity.getWindow().getDecorView(), text.trim());
            System.out.println("> click \"" + text.trim() + "\"");
            if (view != null) {
                click(view);
            } else if (!clickListItem(activity.getWindow().getDecorView(), text.trim())) {
                // The message quotes the text untrimmed, spaces included.
                throw new AssertionError("Nothing shows \"" + text + "\"");
            }
            host.idle();
            // Only the current activity's started intents are read; services were already run by
            // idle.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                System.out.println("> started " + next);
                // An implicit intent, such as a share or mail action, is printed, but the current
                // screen stays.
                if (next.getComponent() != null) {
                    activity = Robolectric.buildActivity(
                            Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                            .setup().get();
                    host.idle();
                }
            }
        }
        host.idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
        print(root);
        // Bitmap.createBitmap rejects zero sizes, so an unlaid-out root still yields a 1x1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }

    private static void click(View view) {
        // Walks up through view parents until one is a list row or clickable; if neither turns up,
        // nothing is clicked.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            // Inside a list the row itself gets an item click, because the list, not the row,
            // holds the listener.
            if (v.getParent() instanceof AbsListView) {
                AbsListView list = (AbsListView) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.isClickable()) {
                v.performClick();
                return;
            }
        }
    }

    /** A list's entry further down than the screen shows: the list scrolls to it, as a person would. */
    private static boolean clickListItem(View view, String text) {
        if (view instanceof AbsListView) {
            AbsListView list = (AbsListView) view;
            for (int i = 0; i < list.getCount(); i++) {
                // Compares each item's string form, so adapters of strings or of objects labelled
                // by toString both match.
                if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
                    // Scrolls to the entry before clicking it, with no row view passed.
                    list.setSelection(i);
                    list.performItemClick(null, i, list.getItemIdAtPosition(i));
                    return true;
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (clickListItem(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static View find(View view, String text) {
        // Hidden subtrees are skipped, so only what is on screen can be clicked.
        if (!view.isShown()) {
            return null;
        }
        // The text is matched only on TextViews, while a content description can match on any
        // view.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                || text.contentEquals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        // Empty labels are left out, and the rest print in depth-first order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
