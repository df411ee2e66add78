/*
 * Hosts the Capacitor WebView, registers the app's two plugins, creates the notification channels,
 * and matches WebView text size to the system font scale. It also captures plain text shared into
 * the app, both at launch and when a later intent reaches the running activity, and leaves it in
 * AppSettingsPlugin.pendingSharedText for the web code to collect.
 */
package pl.belrilio.radar;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Własne pluginy rejestrowane przed super.onCreate.
    registerPlugin(AppSettingsPlugin.class);
    registerPlugin(TopicsPlugin.class);
    super.onCreate(savedInstanceState);
    // Kanały powiadomień muszą istnieć przed pierwszym pushem.
    NotificationChannels.ensure(this);
    applySystemFontScale();
    rememberSharedText(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // A share sent while the activity is already running arrives here instead of in onCreate.
    rememberSharedText(intent);
  }

  private void applySystemFontScale() {
    // Without a bridge or WebView, the text zoom stays at its default.
    if (getBridge() == null) return;
    WebView webView = getBridge().getWebView();
    if (webView == null) return;

    // Follow the system font scale, bounded to the 100%–150% range.
    float scale = getResources().getConfiguration().fontScale;
    // For example, fontScale 0.85 gives 100, 1.3 gives 130, and 2.0 gives 150.
    int percent = Math.round(Math.max(1f, Math.min(scale, 1.5f)) * 100f);
    webView.getSettings().setTextZoom(percent);
  }

  private void rememberSharedText(Intent intent) {
    if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction())) return;
    if (!"text/plain".equals(intent.getType())) return;
    String text = intent.getStringExtra(Intent.EXTRA_TEXT);
    // Text that is blank after trimming is ignored and does not replace a pending text; accepted
    // text is stored untrimmed.
    if (text != null && !text.trim().isEmpty()) {
      AppSettingsPlugin.pendingSharedText = text;
    }
  }
}
