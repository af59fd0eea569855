/*
 * Receives console output from a WebView script, logs it and stores it in SdkState as the shared
 * result.
 */
package app.track;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

public class ConsoleMessageClient extends WebChromeClient {

  public final ScriptRunner runner;

  public ConsoleMessageClient(ScriptRunner runner) {
    this.runner = runner;
  }

  // The script reports its result through console output
  @Override
  public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
    Logger.debug("Adtruth result is : " + consoleMessage.message());
    SdkState.adtruthResult = consoleMessage.message();
    // Returning true tells the WebView the message was handled here.
    return true;
  }
}
