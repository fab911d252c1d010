package com.mivorio.dev130378.app204275;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * A station screen opened from the home as StationsTest does, with its rows' context menus as the user reaches them:
 * a long press on the row, then a tap on the entry.
 */
final class StationScreen<T extends Activity> {
    final Host host;
    final ActivityController<T> controller;
    final T activity;
    final RecyclerView list;

    StationScreen(Host host, Class<T> station) {
        this.host = host;
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        int position = Arrays.asList(home.getResources().getStringArray(R.array.activity_000_targets))
                .indexOf(station.getName());
        home.onItemClick(null, null, position, position);
        Intent intent = shadowOf(home).getNextStartedActivity();
        controller = Robolectric.buildActivity(station, intent).setup();
        activity = controller.get();
        host.idle();
        list = (RecyclerView) activity.findViewById(R.id.recycler);
    }

    AudioItem item(int row) {
        return ((AudioListAdapter) list.getAdapter()).getItem(row);
    }

    View row(int row) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(row);
    }

    /** The groups of the entries that a long press on the row offers; the menu stays open. */
    List<Integer> menu(int row) {
        assertTrue(row(row).performLongClick());
        ListView entries = listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            groups.add(((MenuItem) entries.getAdapter().getItem(i)).getGroupId());
        }
        return groups;
    }

    /** Long-presses the row and taps its menu entry of that group (the main looper has not run since). */
    void pick(int row, int group) {
        int index = menu(row).indexOf(group);
        assertTrue("row " + row + " offers group " + group, index >= 0);
        ListView entries = listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        entries.performItemClick(null, index, entries.getAdapter().getItemId(index));
    }

    void waitFor(BooleanSupplier done, String what) {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            host.idle();
        }
        assertTrue(what, done.getAsBoolean());
    }

    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = listIn(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
