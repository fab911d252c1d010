package com.mivorio.dev130378.app204275;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class MivorioAboutActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);

        // Without a toolbar in the layout, the setup below still runs against the theme's own
        // action bar if the theme provides one.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        } else {
            Log.e("MivorioAboutActivity", "Could not find toolbar in layout.");
        }

        // Set up the toolbar
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.show();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            // The title string is a format that receives the app name as its argument.
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        final TextView versionText = (TextView) findViewById(R.id.app_version);
        if (versionText != null) {
            final String useVersionName = VersionInfo.getVersionName((Context) this);
            // The version text goes through Html.fromHtml, so its format string may wrap the
            // version name in markup.
            versionText.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, useVersionName)));
        }
        final TextView developerText = (TextView) findViewById(R.id.app_developer);
        if (developerText != null) {
            // LinkMovementMethod makes the anchor produced by Html.fromHtml respond to taps;
            // without it the link would show but do nothing.
            developerText.setMovementMethod(LinkMovementMethod.getInstance());
            developerText.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b><a href=\"https://profiles.example/sampledev\">sampledev</a></b>")));
            developerText.setVisibility(View.VISIBLE);
        }
        final TextView buildText = (TextView) findViewById(R.id.build_version);
        if (buildText != null) {
            buildText.setText(getString(R.string.about_dialog_build_version, "5.1.2" + '/' + '4' + "76"));
        }
        final TextView copyrightText = (TextView) findViewById(R.id.copyright);
        if (copyrightText != null) {
            copyrightText.setText(getString(R.string.about_dialog_copyright, "2019"));
        }
        final View analyticsNotice = findViewById(R.id.analytics_notice);
        // Hide the analytics notice
        if (analyticsNotice != null) {
            analyticsNotice.setVisibility(View.GONE);
        }

        // #######################################################
        // # Mivorio logo
        final View.OnClickListener logoAction = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    BrowserLauncher.openUrl(v.getContext(),
                            "http://www.mivorio.com/?utm_source=about&utm_medium=app&utm_campaign=mivorio_app");
                } catch (final ActivityNotFoundException ex) {
                    Toast.makeText(v.getContext(), R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                }
            }
        };
        // The separator is made visible and the analytics notice and custom text are hidden,
        // whatever visibility the layout gives them.
        final View separator = findViewById(R.id.about_separator);
        if (separator != null) {
            separator.setVisibility(View.VISIBLE);
        }
        final TextView aboutMivorioText = (TextView) findViewById(R.id.about_mivorio);
        if (aboutMivorioText != null) {
            // Same pattern as the developer line: the movement method lets the embedded link
            // respond to taps.
            aboutMivorioText.setMovementMethod(LinkMovementMethod.getInstance());
            aboutMivorioText.setText(Html.fromHtml(
                    getString(R.string.about_dialog_mivorio_blurb,
                            "<b><a href=\"https://profiles.example/sampledev\">Mivorio</a></b>")));
        }
        final View logoView = findViewById(R.id.mivorio_logo);
        if (logoView != null) {
            logoView.setOnClickListener(logoAction);
        }
        final View bannerView = findViewById(R.id.mivorio_banner);
        if (bannerView != null) {
            bannerView.setOnClickListener(logoAction);
        }
        final TextView customText = (TextView) findViewById(R.id.custom_text);
        if (customText != null) {
            customText.setVisibility(View.GONE);
        }

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        // Only the up arrow is handled here. After finish() the item is still passed to the
        // superclass, and its result is returned.
        switch (itemId) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page title for the About screen; the result is not used
        new StringBuilder("About ").append(getString(R.string.app_name));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
