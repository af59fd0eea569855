/*
 * Executes a JavaScript string in a new WebView built from SdkState.appContext, sending console
 * output to ConsoleMessageClient.
 */
package app.track;

import android.webkit.WebView;

public final class ScriptRunner implements Runnable {
  public final String script;

  public ScriptRunner(String script) {
    this.script = script;
  }

  public void run() {
    WebView webView = new WebView(SdkState.appContext);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setWebChromeClient(new ConsoleMessageClient(this));
    // The javascript: scheme runs the script in the page.
    webView.loadUrl("javascript:" + script);
  }
}
