/*
 * Starts MainActivity once under Robolectric and prints what it holds, without asserting anything.
 * It launches from the launcher, or from a share of the text system property when that property is
 * set. It then prints the loaded page, whether both plugins are registered, the notification
 * channels, the WebView text zoom and the shared text the bridge hands back.
 */
package pl.belrilio.radar;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on Robolectric, its host here, and prints what it holds (not part of the test
 * run): mvn -B -q test -Dtest=AppStart [-Dtext="shared text"]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

  @Test
  public void start() throws Exception {
    String text = System.getProperty("text");
    // Without the property the app is opened from its launcher.
    Intent intent = text == null ? AppHost.launcher() : AppHost.share(text);
    MainActivity activity = AppHost.start(intent).get();
    WebView webView = activity.getBridge().getWebView();
    System.out.println("loaded page: " + shadowOf(webView).getLastLoadedUrl());
    System.out.println("plugins: AppSettings="
        + (activity.getBridge().getPlugin("AppSettings") != null)
        + ", Topics=" + (activity.getBridge().getPlugin("Topics") != null));
    for (NotificationChannel channel
        : activity.getSystemService(NotificationManager.class).getNotificationChannels()) {
      System.out.println("channel: " + channel.getId() + " (" + channel.getName() + ")");
    }
    System.out.println("text zoom: " + webView.getSettings().getTextZoom());
    // Reading the shared text through the bridge consumes it, so a second call in the same run
    // would find no text.
    System.out.println("shared text: "
        + AppHost.call(activity, "AppSettings", "consumeSharedText", "{}").getJSONObject("data"));
  }
}
