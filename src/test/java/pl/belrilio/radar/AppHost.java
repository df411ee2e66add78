package pl.belrilio.radar;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part for tests and the start: an installed WebView package, the app started from its
 * launcher or a share, pushes delivered as the push service delivers them, and plugin calls sent
 * the way the web code's bridge sends them.
 */
final class AppHost {

  private static int callbackId;

  private AppHost() {
  }

  static Intent launcher() {
    return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
  }

  static Intent share(String text) {
    return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
  }

  static ActivityController<MainActivity> start(Intent intent) {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.6723.58";
    ShadowWebView.setCurrentWebViewPackage(webView);
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  /** A push as the push service delivers it: it starts the app's messaging service. */
  static void push(String... keyValues) {
    Intent intent = new Intent(FirebaseMessagingService.MESSAGING_EVENT);
    for (int i = 0; i < keyValues.length; i += 2) intent.putExtra(keyValues[i], keyValues[i + 1]);
    Robolectric.buildService(BelrilioMessagingService.class, intent).create().startCommand(0, 1);
  }

  /** Calls a plugin method as the web code does and returns what the bridge answers. */
  static JSONObject call(MainActivity activity, String plugin, String method, String options)
      throws Exception {
    WebView webView = activity.getBridge().getWebView();
    MessageHandler handler =
        (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    String id = String.valueOf(++callbackId);
    handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\""
        + plugin + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    for (Looper looper : ShadowLooper.getAllLoopers()) {
      if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
    }
    shadowOf(Looper.getMainLooper()).idle();
    String js = shadowOf(webView).getLastEvaluatedJavascript();
    String prefix = "window.Capacitor.fromNative(";
    if (js == null || !js.startsWith(prefix)) throw new AssertionError("no answer: " + js);
    JSONObject answer = new JSONObject(js.substring(prefix.length(), js.length() - 1));
    if (!id.equals(answer.getString("callbackId"))) throw new AssertionError("no answer: " + js);
    return answer;
  }
}
