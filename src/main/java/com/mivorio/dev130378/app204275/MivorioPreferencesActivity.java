/*
 * Fills the window's content area with a preferences fragment, adding it only when the screen
 * starts fresh.
 */
package com.mivorio.dev130378.app204275;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows MivorioPreferencesFragment.
 */
public class MivorioPreferencesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager brings back the fragment it already holds, so a
        // new one is added only when there is no saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new MivorioPreferencesFragment())
                    .commit();
        }
    }
}
