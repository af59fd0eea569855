/*
 * Hosts an Android WebView inside a PopupWindow over a native activity, serving pages from a zip
 * in the app's assets and queuing in-page navigation for polling. Setup stores the activity and
 * zip settings, then builds the WebView, its layout, an optional bottom close button and the popup
 * inside a task handed to lxpHelper. The control methods (Show, Close, SetURL, GoBack, GoForward,
 * Release) likewise pass their view work to lxpHelper tasks, and each returns false until Setup
 * has set enabled and again after Release clears it. AssetZipWebViewClient answers requests whose
 * URL contains zipFilter from the zip and sends http and https links to an external viewer. For
 * other URLs it adds the query string to queries, which PopQuery drains first-in first-out under
 * the same lock.
 */
package com.Cytatra.lxp;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class lxpWebView
{
    /**
     * Settings read by Setup; positions and sizes are given in a virtual screen of screen_width by
     * screen_height and scaled to the content view, and a zero screen size leaves them unscaled.
     */
    public class InitParam
    {
        public boolean is_use_close_bottom = false;
        public String close_bottom_text = null;
        public String zip_file = null;
        public String zip_filter = null;
        public int screen_width = 0;
        public int screen_height = 0;
        public int window_x = 0;
        public int window_y = 0;
        public int window_width = 0;
        public int window_height = 0;
        public int close_button_x = 0;
        public int close_button_y = 0;
        public int close_button_width = 0;
        public int close_button_height = 0;
    }

    /**
     * Client installed on the WebView by Setup; it reads zipFile, zipFilter and queries from its
     * owner and writes the back and forward flags into it.
     */
    public class AssetZipWebViewClient extends WebViewClient
    {
        public lxpWebView owner = null;

        public AssetZipWebViewClient(lxpWebView owner)
        {
            this.owner = owner;
        }

        /**
         * Shared by both shouldOverrideUrlLoading overloads; returning true stops the WebView from
         * loading the URL, and false lets it load.
         */
        public final boolean handleUrl(String url)
        {
            {
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();

                // Web links leave the popup and open through an ACTION_VIEW intent from the owning
                // activity, so the WebView itself does not navigate to them.
                if (scheme.equals("http") || scheme.equals("https"))
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    owner.activity.startActivity(intent);
                    return true;
                }
            }

            {
                try
                {
                    URI uri = new URI(url);
                    String query = uri.getQuery();
                    // Locks the owner, the same monitor PopQuery uses, so an add here and a
                    // removal there never overlap.
                    synchronized (owner)
                    {
                        owner.queries.add(owner.new Query(owner.QUERY_TYPE_URL_LOADING, query));
                    }
                }
                catch (Exception e)
                {
                    // A URL that java.net.URI rejects is only logged, and the method still returns
                    // false.
                    lxpHelper.LogError(e);
                }
            }
            return false;
        }

        /**
         * Returns null when the URL does not contain filter, so the WebView loads it normally;
         * otherwise the URL text after the filter's length names the zip entry. The asset zip is
         * scanned from its start on every call, and a found entry is returned whole as an
         * in-memory response.
         */
        public final WebResourceResponse loadFromZip(String file, String filter, String url)
        {
            if (!url.contains(filter))
            {
                return null;
            }

            String path = url.substring(filter.length());
            boolean is_load = false;
            ZipInputStream stream = null;
            WebResourceResponse resource = null;
            try
            {
                InputStream s = owner.activity.getAssets().open(file);

                if (s != null)
                {
                    stream = new ZipInputStream(s);

                    ZipEntry entry;
                    // Stops at the first entry whose name equals the path exactly, compared
                    // case-sensitively and without removing any query or fragment from the path.
                    while (resource == null && (entry = stream.getNextEntry()) != null)
                    {
                        String name = entry.getName();

                        if (!name.equals(path))
                        {
                            continue;
                        }

                        // getSize returns -1 when the entry size is not recorded in its local
                        // header, hence the clamp to a zero starting capacity.
                        ByteArrayOutputStream content = new ByteArrayOutputStream(Math.max((int)entry.getSize(), 0));

                        int size = 0;
                        byte[] buff = new byte[1024];
                        // With a known size the loop stops once that many bytes are copied; with
                        // an unknown size it runs until read returns -1 at the end of the entry.
                        while (entry.getSize() < 0 || content.size() < entry.getSize())
                        {
                            if ((size = stream.read(buff, 0, buff.length)) < 0)
                            {
                                break;
                            }

                            content.write(buff, 0, size);
                        }

                        // The MIME type comes from the path's extension, e.g. png gives image/png,
                        // and an unknown extension yields null; every response is labeled utf-8.
                        String ext = MimeTypeMap.getFileExtensionFromUrl(path);
                        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                        byte[] bytes = content.toByteArray();
                        resource = new WebResourceResponse(
                                mime,
                                "utf-8",
                                new ByteArrayInputStream(bytes));
                        // Marks success so the finally block does not replace the response.
                        is_load = true;
                    }
                }
                else
                {
                    return null;
                }
            }
            catch (IOException e)
            {
                lxpHelper.LogError(e);
            }
            finally
            {
                try
                {
                    if (stream != null)
                    {
                        stream.close();
                    }
                    // A filtered URL with no matching entry, or one whose read threw IOException,
                    // gets a 404 page instead of falling through to the network.
                    if (!is_load)
                    {
                        resource = new WebResourceResponse(
                                "text/html",
                                "utf-8",
                                404,
                                "Not Found",
                                new HashMap<String, String>(),
                                new ByteArrayInputStream("Not found".getBytes()));
                    }
                }
                catch (Exception e2)
                {
                }
            }

            return resource;
        }

        /**
         * Request-based overload, marked for Lollipop; it passes the URL text to handleUrl exactly
         * like the string overload.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            return handleUrl(request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            return handleUrl(url);
        }

        /**
         * Both shouldInterceptRequest overloads try the zip only when Setup supplied both zip_file
         * and zip_filter; a null from loadFromZip falls back to the default WebViewClient
         * behavior.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,
                WebResourceRequest request)
        {
            WebResourceResponse resource = null;

            if (owner.zipFile != null &&
                    owner.zipFilter != null)
            {
                resource = loadFromZip(owner.zipFile, owner.zipFilter, request.getUrl().toString());
            }

            if (resource != null)
            {
                return resource;
            }

            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            WebResourceResponse resource = null;

            if (owner.zipFile != null &&
                    owner.zipFilter != null)
            {
                resource = loadFromZip(owner.zipFile, owner.zipFilter, url);
            }

            if (resource != null)
            {
                return resource;
            }

            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Caches the history flags after each finished load so CanGoBack and CanGoForward read
         * fields instead of the WebView; they keep their last values until the next page finishes.
         */
        @Override
        public void onPageFinished(WebView view, String url)
        {
            owner.canGoBack = view.canGoBackOrForward(-1);
            owner.canGoForward = view.canGoBackOrForward(1);
        }
    }

    /**
     * Item in the owner's queue; type is one of the QUERY_TYPE constants and data is the URL's
     * query string, which may be null.
     */
    public class Query
    {
        public int type;
        public String data;

        public Query(int type, String data)
        {
            this.type = type;
            this.data = data;
        }
    }

    /**
     * Instance constants rather than static ones, which is why handleUrl reaches them through
     * owner.
     */
    public final int QUERY_TYPE_UNKNOWN = -1;
    public final int QUERY_TYPE_URL_LOADING = 0;

    /**
     * Set at the end of Setup and cleared by Release; the control methods, PopQuery and the state
     * getters check it first.
     */
    public boolean enabled = false;
    /**
     * Written by Show and Close on the caller's side, so it records the last request rather than
     * what the popup reports.
     */
    public boolean showing = false;
    public boolean canGoBack = false;
    public boolean canGoForward = false;
    public String zipFile = null;
    public String zipFilter = null;
    public WebView webView = null;
    public lxpNativeActivity activity = null;
    /**
     * Guarded by synchronized on this lxpWebView instance in both handleUrl and PopQuery.
     */
    public ArrayList<Query> queries = new ArrayList<>();

    public PopupWindow popupWindow = null;
    public RelativeLayout layout = null;
    /**
     * Popup position in pixels after scaling in Setup, passed to showAtLocation by Show.
     */
    public int windowX = 0;
    public int windowY = 0;

    /**
     * True once the Setup task has created the WebView; Release sets webView back to null.
     */
    public boolean IsSetupCompleteWebView()
    {
        if (webView == null)
        {
            return false;
        }

        return true;
    }

    /**
     * Truncates toward zero, e.g. scale(1.5f, 101) is (int)151.5, which is 151.
     */
    public final int scale(float r, int v)
    {
        return (int)(r * v);
    }

    public boolean IsEnable()
    {
        return enabled;
    }

    public boolean IsShowing()
    {
        if (!IsEnable())
        {
            return false;
        }

        return showing;
    }

    public boolean CanGoBack()
    {
        if (!IsEnable())
        {
            return false;
        }

        return canGoBack;
    }

    public boolean CanGoForward()
    {
        if (!IsEnable())
        {
            return false;
        }

        return canGoForward;
    }

    /**
     * Dismisses the popup and destroys the WebView in a task given to RunUIThreadSync, then clears
     * the queue and state; afterwards every guarded method returns false until Setup runs again.
     */
    public void Release()
    {
        if (!IsEnable())
        {
            return;
        }

        lxpHelper.RunUIThreadSync(activity, new lxpHelper.IntrTask(this, null, new lxpHelper.IntrRun(){
            public void run(Object thiz, final Object args)
            {
                lxpWebView i = (lxpWebView)thiz;

                if (i.popupWindow != null)
                {
                    i.popupWindow.dismiss();
                    i.popupWindow = null;
                }
                if (i.webView != null)
                {
                    i.webView.destroy();
                    i.webView = null;
                }
            }
        }));

        queries.clear();
        showing = false;
        activity = null;
        enabled = false;
    }

    /**
     * Removes and returns the oldest queued Query, or null when the queue is empty or the view is
     * not enabled.
     */
    public Query PopQuery()
    {
        if (!IsEnable())
        {
            return null;
        }

        Query query = null;
        synchronized (this)
        {
            if (!queries.isEmpty())
            {
                query = queries.remove(0);
            }
        }
        return query;
    }

    /**
     * Returns true once the load is handed to lxpHelper; the outcome of the load itself is not
     * reported here.
     */
    public boolean SetURL(String url)
    {
        if (!IsEnable())
        {
            return false;
        }

        lxpHelper.RunUIThreadAsync(activity, new lxpHelper.IntrTask(this, url, new lxpHelper.IntrRun(){
            public void run(Object thiz, final Object args)
            {
                lxpWebView i = (lxpWebView)thiz;
                String url = (String)args;

                i.webView.loadUrl(url);
            }
        }));
        return true;
    }

    /**
     * Shows the popup at windowX, windowY relative to the activity's content view with no gravity,
     * and only when it is not already visible, so repeated calls show it once.
     */
    public boolean Show()
    {
        if (!IsEnable())
        {
            return false;
        }

        lxpHelper.RunUIThreadAsync(activity, new lxpHelper.IntrTask(this, null, new lxpHelper.IntrRun(){
            public void run(Object thiz, final Object args)
            {
                lxpWebView i = (lxpWebView)thiz;

                // When the task finds no WebView it resets showing to false, undoing the value set
                // below.
                if (!i.IsSetupCompleteWebView())
                {
                    i.showing = false;
                    return;
                }

                if (i.popupWindow != null && !i.popupWindow.isShowing())
                {
                    i.popupWindow.showAtLocation((View) i.activity.findViewById(android.R.id.content), Gravity.NO_GRAVITY, i.windowX, i.windowY);
                    i.popupWindow.update();
                }
            }
        }));

        // Set on the caller's side regardless of what the task later finds.
        showing = true;

        return true;
    }

    /**
     * Dismisses the popup only when it is visible and clears showing on the caller's side; the
     * bottom close button calls this too.
     */
    public boolean Close()
    {
        if (!IsEnable())
        {
            return false;
        }

        lxpHelper.RunUIThreadAsync(activity, new lxpHelper.IntrTask(this, null, new lxpHelper.IntrRun(){
            public void run(Object thiz, final Object args)
            {
                lxpWebView i = (lxpWebView)thiz;

                if (!i.IsSetupCompleteWebView())
                {
                    return;
                }

                if (i.popupWindow != null && i.popupWindow.isShowing())
                {
                    i.popupWindow.dismiss();
                }
            }
        }));

        showing = false;

        return true;
    }


    /**
     * Steps one page back when the history allows it; the return value only says the request was
     * passed on while enabled.
     */
    public boolean GoBack()
    {
        if (!IsEnable())
        {
            return false;
        }

        lxpHelper.RunUIThreadAsync(activity, new lxpHelper.IntrTask(this, null, new lxpHelper.IntrRun(){
            public void run(Object thiz, final Object args)
            {
                lxpWebView i = (lxpWebView)thiz;

                if (i.webView.canGoBackOrForward(-1))
                {
                    i.webView.goBackOrForward(-1);
                }
            }
        }));
        return true;
    }

    /**
     * Mirror of GoBack with a step of +1.
     */
    public boolean GoForward()
    {
        if (!IsEnable())
        {
            return false;
        }

        lxpHelper.RunUIThreadAsync(activity, new lxpHelper.IntrTask(this, null, new lxpHelper.IntrRun(){
            public void run(Object thiz, final Object args)
            {
                lxpWebView i = (lxpWebView)thiz;

                if (i.webView.canGoBackOrForward(1))
                {
                    i.webView.goBackOrForward(1);
                }
            }
        }));
        return true;
    }

    /**
     * Only a null activity is rejected; param is read right away, so it must not be null. The
     * fields and enabled are set on the caller's side, while the views are built inside the
     * lxpHelper task.
     */
    public boolean Setup(final lxpNativeActivity activity, final InitParam param)
    {
        if (activity == null)
        {
            return false;
        }

        this.activity = activity;
        this.zipFile = param.zip_file;
        this.zipFilter = param.zip_filter;

        lxpHelper.RunUIThreadAsync(activity, new lxpHelper.IntrTask(this, param, new lxpHelper.IntrRun(){
            public void run(Object thiz, final Object args)
            {
                final lxpWebView i = (lxpWebView)thiz;
                InitParam param = (InitParam)args;
                // Captures the activity's system UI flags once, so the listener below restores
                // this same snapshot whenever the WebView's flags change.
                final int visibility = i.activity.getWindow().getDecorView().getSystemUiVisibility();
                final WebView webView = new WebView(i.activity);

                //キーボード入力可能にする
                webView.setFocusable(true);
                webView.setFocusableInTouchMode(true);
                webView.requestFocus();

                //デフォルトのWebChromeClientを設定
                webView.setWebChromeClient(new WebChromeClient());
                webView.setWebViewClient(new AssetZipWebViewClient(i));

                // A value of 1 is one percent, the smallest initial zoom, replacing the WebView's
                // default initial scale.
                webView.setInitialScale(1);

                //戻るキーでページ履歴を戻る
                webView.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            switch (keyCode) {
                                // The back key walks the WebView history first; on the first page
                                // it returns false so the key passes on to other handlers.
                                case KeyEvent.KEYCODE_BACK:
                                    if (i.webView.canGoBack()) {
                                        i.webView.goBack();
                                        return true;
                                    }
                                    break;
                            }
                        }
                        return false;
                    }
                });

                //アクティビティのシステムUI表示状態を維持する
                webView.setSystemUiVisibility(visibility);
                webView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int newVisibility) {
                        if (i.webView != null) {
                            i.webView.setSystemUiVisibility(visibility);
                        }
                    }
                });

                // From here IsSetupCompleteWebView returns true, even though the popup is created
                // further down.
                i.webView = webView;

                //WebViewの標準機能の初期化
                WebSettings settings = webView.getSettings();

                //JavaScript有効
                settings.setJavaScriptEnabled(true);

                //拡大縮小を有効にし、ズームボタンは表示しない
                settings.setBuiltInZoomControls(true);
                settings.setDisplayZoomControls(false);

                settings.setSupportZoom(true);
                settings.setLoadWithOverviewMode(true);

                settings.setUseWideViewPort(true);

                settings.setJavaScriptCanOpenWindowsAutomatically(true);

                settings.setSaveFormData(false);

                //拡大縮小は縮尺で計算（画面サイズの指定がなければ等倍）
                float rx = (param.screen_width > 0) ? i.activity.GetContentView().getWidth() * 1.0f / param.screen_width : 1.0f;
                float ry = (param.screen_height > 0) ? i.activity.GetContentView().getHeight() * 1.0f / param.screen_height : 1.0f;
                i.windowX = scale(rx, param.window_x);
                i.windowY = scale(ry, param.window_y);
                int width = scale(rx, param.window_width);
                int height = scale(ry, param.window_height);
                int x1 = scale(rx, param.close_button_x);
                int x2 = scale(rx, param.close_button_x + param.close_button_width);
                int y1 = scale(ry, param.close_button_y);
                int y2 = scale(ry, param.close_button_y + param.close_button_height);

                RelativeLayout layout = new RelativeLayout(i.activity);
                i.layout = layout;

                // The WebView fills the layout; the optional button is added after it, so it is
                // drawn over the bottom of the page.
                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                layout.addView(webView, params);

                //最下段に閉じるボタンを画面いっぱいに配置
                if (param.is_use_close_bottom) {
                    Button b = new Button(i.activity);
                    b.setText(param.close_bottom_text);
                    b.setOnClickListener(new Button.OnClickListener(){
                        public void onClick(View v)
                        {
                            i.Close();
                        }
                    });

                    params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    // The button spans the full width along the bottom edge at its wrapped height,
                    // with no margins.
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
                    params.setMargins(0, 0, 0, 0);
                    layout.addView(b, params);
                }

                // The popup takes the scaled window size; with clipping disabled it may extend
                // past the screen edges, and it does not take touches outside its bounds.
                PopupWindow w = new PopupWindow(i.activity);
                w.setContentView(layout);
                w.setWidth(width);
                w.setHeight(height);

                w.setClippingEnabled(false);

                w.setOutsideTouchable(false);
                w.setTouchable(true);
                w.setFocusable(false);
                w.update();
                // Show and Close act on the popup only once this field is set.
                i.popupWindow = w;
            }
        }));

        // Set on the calling thread right after the setup task is handed off, so the control
        // methods accept calls as soon as Setup returns.
        enabled = true;

        return true;
    }
}
