/*
 * Checks the views the managers lay over the game: the loading spinner, help tutorials and web
 * views in the help layout, and alert toasts. Each test calls a manager, idles the main thread so
 * the posted view work runs, and inspects views, WebView shadows and the native call log. Back
 * presses go through the activity's dispatcher, so the tests also show when a view consumes Back
 * and when native code gets it.
 */
package com.bravador.dinhunter.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.util.AndroidRuntimeException;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.bravador.dinhunter.AppTest;
import com.bravador.dinhunter.R;
import com.bravador.dinhunter.start.AppStart;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class ViewsTest extends AppTest {

    /**
     * Fails unless the help layout holds exactly one child, which must be the WebView.
     */
    private WebView onlyWebView() {
        RelativeLayout help = activity.getHelpLayout();
        assertEquals(1, help.getChildCount());
        return (WebView) help.getChildAt(0);
    }

    /**
     * A minimal request for a top-level GET with a gesture, with only the URL varying, for calling
     * shouldOverrideUrlLoading directly.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void spinnerShowsHidesAndBlocksBackWhenAsked() throws Exception {
        LoadingViewManager loading = manager(LoadingViewManager.class);
        View spinner = activity.findViewById(R.id.spinner);

        // A blocking spinner consumes Back: native code is not called and no quit dialog opens.
        loading.showSpinner(true);
        AppStart.idle();
        assertEquals(View.VISIBLE, spinner.getVisibility());
        activity.getOnBackPressedDispatcher().onBackPressed();
        settle();
        assertFalse(nativeLines().contains("nativeOnBackPressed() -> false"));
        assertNull(ShadowAlertDialog.getLatestDialog());

        loading.hideSpinner();
        AppStart.idle();
        assertEquals(View.GONE, spinner.getVisibility());

        // A spinner that doesn't block leaves Back to native code
        loading.showSpinner(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        settle();
        assertTrue(nativeLines().contains("nativeOnBackPressed() -> false"));
    }

    @Test
    public void helpShowsTutorialGroupAndHides() throws Exception {
        HelpManager help = manager(HelpManager.class);
        help.setTutorialGroup("hunting");
        // The tutorial view is 65% of the GL frame width, truncated to an int, and loads nothing
        // yet from the group set before it was shown.
        help.showTutorial();
        AppStart.idle();
        WebView view = onlyWebView();
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals((int) (activity.getGlViewFrameLayout().getWidth() * 0.65f), view.getLayoutParams().width);
        assertNull(shadowOf(view).getLastLoadedUrl());

        // Setting the group again while the tutorial shows loads that group's asset page.
        help.setTutorialGroup("hunting");
        AppStart.idle();
        assertEquals("file:///android_asset/Help/hunting.html", shadowOf(view).getLastLoadedUrl());

        help.hideTutorial();
        AppStart.idle();
        // hideTutorial removes the view from the help layout rather than hiding it.
        assertEquals(0, activity.getHelpLayout().getChildCount());
    }

    @Test
    public void webViewKeepsToItsUrlScrollsWhenLoadedAndBackClosesIt() throws Exception {
        InformationViewsManager views = manager(InformationViewsManager.class);
        // Until the page has finished, the web view stays invisible while the spinner shows.
        views.showWebView("https://example.com/news", false, 1.5f, 300f, 100f);
        AppStart.idle();
        WebView view = onlyWebView();
        assertEquals("https://example.com/news", shadowOf(view).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, view.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.spinner).getVisibility());

        WebViewClient client = shadowOf(view).getWebViewClient();
        // Only the requested URL loads inside the view; a request for any other URL is overridden.
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://example.com/news")));
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://example.com/elsewhere")));
        // Finishing the page makes the view visible, scrolls it to 150 and 50 and hides the
        // spinner.
        client.onPageFinished(view, "https://example.com/news");
        AppStart.idle();
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(150, view.getScrollX());
        assertEquals(50, view.getScrollY());
        assertEquals(View.GONE, activity.findViewById(R.id.spinner).getVisibility());

        // Back closes the web view itself and does not reach native code.
        activity.getOnBackPressedDispatcher().onBackPressed();
        settle();
        assertEquals(0, activity.getHelpLayout().getChildCount());
        assertFalse(nativeLines().contains("nativeOnBackPressed() -> false"));

        // The community window may go anywhere
        views.showWebView("https://example.com/community", true, 1f, 0f, 0f);
        AppStart.idle();
        assertFalse(shadowOf(onlyWebView()).getWebViewClient().shouldOverrideUrlLoading(view, request("https://example.com/elsewhere")));
    }

    /** The device's WebView package is missing, so no WebView can be made. */
    @Implements(WebView.class)
    public static class NoWebView {
        @Implementation
        protected void __constructor__(Context context) {
            throw new AndroidRuntimeException("No WebView installed");
        }
    }

    @Test
    @Config(shadows = NoWebView.class)
    public void webViewThatCantBeMadeShowsNothing() throws Exception {
        // When the WebView cannot be made, nothing is added to the help layout and the test does
        // not fail with an exception.
        manager(InformationViewsManager.class).showWebView("https://example.com/news", false, 1f, 0f, 0f);
        AppStart.idle();
        assertEquals(0, activity.getHelpLayout().getChildCount());
    }

    @Test
    public void alertToastShowsText() throws Exception {
        // The toast text is shown exactly as passed.
        manager(InformationViewsManager.class).showAlertToast("Hello hunter");
        AppStart.idle();
        assertEquals("Hello hunter", ShadowToast.getTextOfLatestToast());
        assertNotNull(ShadowToast.getLatestToast());
    }
}
