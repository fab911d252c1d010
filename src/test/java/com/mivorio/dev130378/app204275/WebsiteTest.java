/*
 * Opens the website screen from the home and checks how its WebView loads pages and routes links.
 * The constructor runs for every test. It finds the Website row in the home's titles array, clicks
 * it and idles the host. It then builds Website91365 from the intent the home started, keeping the
 * WebView and its Robolectric shadow. The tests read the last loaded URL, the reload and goBack
 * counts from the shadow, and call the WebViewClient to see which URLs it overrides.
 */
package com.mivorio.dev130378.app204275;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowWebView;

/** The website screen, opened from the home on its asset page. */
@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {

    private final Host host = new Host();
    private final Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
    private final Website91365 screen;
    private final WebView webView;
    private final ShadowWebView shadow;

    public WebsiteTest() {
        // The row is found by its label in the titles array, not by class name in the targets
        // array.
        int position = Arrays.asList(home.getResources().getStringArray(R.array.activity_000_titles)).indexOf("Website");
        home.onItemClick(null, null, position, position);
        host.idle();
        screen = Robolectric.buildActivity(Website91365.class, shadowOf(home).getNextStartedActivity()).setup().get();
        webView = (WebView) screen.findViewById(R.id.webView1);
        shadow = shadowOf(webView);
    }

    @Test
    public void opensItsAssetPageAndFollowsItsLinks() {
        assertEquals("file:///android_asset/Website91365/index.html", shadow.getLastLoadedUrl());
        WebViewClient client = shadow.getWebViewClient();

        // Returning false leaves the page to be loaded inside the WebView itself.
        assertFalse("an internal link loads in the WebView",
                client.shouldOverrideUrlLoading(webView, "file:///android_asset/Website91365/page2.html"));

        // A mailto link is overridden: it returns true and starts an ACTION_VIEW intent carrying
        // the mailto URI.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:listeners@example.com?subject=Hello"));
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        // A tel link becomes ACTION_DIAL, with the number kept as the URI's scheme-specific part.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+15550100"));
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+15550100", dial.getData().getSchemeSpecificPart());
    }

    @Test
    public void refreshReloadsAndBackWalksTheHistory() {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertEquals(1, shadow.getReloadInvocations());

        // Once the WebView reports it can go back, the back key is consumed by going back. The
        // screen does not finish.
        shadow.setCanGoBack(true);
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(screen.isFinishing());
    }
}
