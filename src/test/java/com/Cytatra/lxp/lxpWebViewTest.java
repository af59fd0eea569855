/*
 * Tests lxpWebView with a visible activity in a 640x360 dp configuration. It covers the popup
 * scaled from the engine's screen size, pages served out of a zip through the view's
 * WebViewClient, the close button, links sent to the browser or to a query queue, and back/forward
 * calls before and after Release. Each test builds its parameters from param() and changes only
 * what it probes.
 */
package com.Cytatra.lxp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;

import com.Cytatra.LadyLayton.LL1Activity;

import host.Launcher;

import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

// The screen's view is 640 pixels wide: half the engine's screen width below
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-mdpi")
public class lxpWebViewTest
{
    final LL1Activity activity = Launcher.launch().visible().get();
    final lxpWebView web = new lxpWebView();

    lxpWebView.InitParam param()
    {
        lxpWebView.InitParam param = web.new InitParam();
        param.zip_file = "web.zip";
        param.zip_filter = "https://local/";
        param.is_use_close_bottom = true;
        param.close_bottom_text = "Close";
        param.screen_width = 1280;
        param.screen_height = 720;
        param.window_x = 40;
        param.window_y = 20;
        param.window_width = 800;
        param.window_height = 600;
        return param;
    }

    @Test
    public void showsPagesFromTheZipInAPopup() throws IOException
    {
        assertTrue(web.Setup(activity, param()));
        assertTrue(web.IsSetupCompleteWebView());
        // The view is 640 px wide against a 1280 px engine screen, so the scale is 0.5: the 800 px
        // window becomes 400 px and window_x 40 becomes 20.
        assertEquals(400, web.popupWindow.getWidth());
        assertEquals(20, web.windowX);
        assertTrue(web.Show());
        assertTrue(web.IsShowing());
        assertTrue(web.popupWindow.isShowing());

        web.SetURL("https://local/index.html");
        ShadowWebView shadow = shadowOf(web.webView);
        assertEquals("https://local/index.html", shadow.getLastLoadedUrl());
        lxpWebView.AssetZipWebViewClient client = (lxpWebView.AssetZipWebViewClient) shadow.getWebViewClient();
        // Requests under zip_filter are answered from the zip: a known entry comes back as
        // text/html and an unknown one as a 404. A URL outside the filter gets null, which leaves
        // the WebView to load it itself.
        WebResourceResponse page = client.shouldInterceptRequest(web.webView, "https://local/index.html");
        assertEquals("text/html", page.getMimeType());
        try (InputStream in = page.getData()) {
            assertTrue(new String(in.readAllBytes()).contains("game://open?item=3"));
        }
        // a streamed entry: its size comes after its data
        try (InputStream in = client.shouldInterceptRequest(web.webView, "https://local/page.html").getData()) {
            assertEquals("<html><body>A streamed page</body></html>", new String(in.readAllBytes()));
        }
        assertEquals(404, client.shouldInterceptRequest(web.webView, "https://local/none.html").getStatusCode());
        assertNull(client.shouldInterceptRequest(web.webView, "https://elsewhere/index.html"));

        ((Button) web.layout.getChildAt(1)).performClick();
        assertFalse(web.IsShowing());
        assertFalse(web.popupWindow.isShowing());
        web.Release();
        assertFalse(web.IsEnable());
        assertNull(web.webView);
        assertFalse(web.Show());
    }

    @Test
    public void aScreenSizeOfZeroLeavesThePopupUnscaled()
    {
        lxpWebView.InitParam param = param();
        // A zero screen size means no scale is applied, so the popup keeps the window's 800x600.
        param.screen_width = 0;
        param.screen_height = 0;
        web.Setup(activity, param);
        assertEquals(800, web.popupWindow.getWidth());
        assertEquals(600, web.popupWindow.getHeight());
    }

    @Test
    public void linksGoToTheBrowserOrTheQueue()
    {
        web.Setup(activity, param());
        lxpWebView.AssetZipWebViewClient client = (lxpWebView.AssetZipWebViewClient) shadowOf(web.webView).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web.webView, "https://example.com/news"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/news", intent.getDataString());

        assertFalse(client.shouldOverrideUrlLoading(web.webView, "game://open?item=3"));
        lxpWebView.Query query = web.PopQuery();
        assertEquals(web.QUERY_TYPE_URL_LOADING, query.type);
        assertEquals("item=3", query.data);
        assertNull(web.PopQuery());
    }

    // Robolectric's WebView has no history of its own to move in: what shows is the calls' gate
    @Test
    public void goesBackAndForwardWhileSetUp()
    {
        web.Setup(activity, param());
        // Both moves succeed just for being set up, and both are refused after Release.
        assertTrue(web.GoBack());
        assertTrue(web.GoForward());
        shadowOf(web.webView).getWebViewClient().onPageFinished(web.webView, "https://local/index.html");
        assertFalse(web.CanGoBack());
        web.Release();
        assertFalse(web.GoBack());
        assertFalse(web.GoForward());
    }
}
