/*
 * Shows the titles array in a plain ListView and, on a tap, reads the class name at the same
 * position in the targets array, so the two arrays must have the same order and length. Email11205
 * is run through its own runIntent instead of being started as an activity.
 */
package com.mivorio.dev130378.app204275;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's home (activity_000, the parent every screen names): lists the app's entries and opens each one.
 */
public class Activity000 extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped position indexes the targets array directly, so a row past the end of that
        // array throws ArrayIndexOutOfBoundsException.
        final String target = getResources().getStringArray(R.array.activity_000_targets)[position];
        if (target.equals(Email11205.class.getName())) {
            new Email11205().runIntent(this);
        } else {
            // setClassName with this context resolves the name inside this app's package, so each
            // target must be a fully qualified activity class of the app.
            startActivity(new Intent().setClassName(this, target));
        }
    }
}
