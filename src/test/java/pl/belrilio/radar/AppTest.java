/*
 * Drives MainActivity through AppHost's launch, share and bridge helpers and checks what the user
 * would get. The start-up tests read the registered plugins, the four notification channels, the
 * WebView text zoom and the last loaded page. The share tests deliver ACTION_SEND intents, either
 * at launch or through newIntent, and read them back with consumeSharedText. The share and
 * settings tests read the intent the activity tried to start from the shadow activity's
 * started-activity queue.
 */
package pl.belrilio.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** J1–J5: the start, shares into the app and the AppSettings plugin through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

  /**
   * With a system font scale of 0.85 the test expects a text zoom of exactly 100, not 85.
   */
  @Test
  @Config(fontScale = 0.85f)
  public void startRegistersPluginsChannelsAndLoadsThePage() {
    MainActivity activity = AppHost.start(AppHost.launcher()).get();
    assertNotNull(activity.getBridge().getPlugin("AppSettings"));
    assertNotNull(activity.getBridge().getPlugin("Topics"));
    NotificationManager nm = activity.getSystemService(NotificationManager.class);
    // Each of the four channels must exist right after start, before any push arrives; the id is
    // the assertion message, so a failure names the missing channel.
    for (String id : new String[] {NotificationChannels.CRITICAL, NotificationChannels.WARNING,
        NotificationChannels.INFO, NotificationChannels.UPDATES}) {
      assertNotNull(id, nm.getNotificationChannel(id));
    }
    assertEquals(100, activity.getBridge().getWebView().getSettings().getTextZoom());
    // The last URL the WebView loaded must be the bridge's local origin.
    assertEquals("https://localhost",
        shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
  }

  @Test
  @Config(fontScale = 2.0f)
  public void textZoomIsCappedAt150() {
    MainActivity activity = AppHost.start(AppHost.launcher()).get();
    // A font scale of 2.0 is expected to give 150, the upper bound for text zoom.
    assertEquals(150, activity.getBridge().getWebView().getSettings().getTextZoom());
  }

  @Test
  public void sharedTextAtLaunchIsConsumedOnce() throws Exception {
    // The text arrives in the launch intent; the first read returns it and the second finds
    // nothing, so reading clears the stored text.
    MainActivity activity = AppHost.start(AppHost.share("Dron nad Siedlcami")).get();
    assertEquals("Dron nad Siedlcami", sharedText(activity));
    assertNull(sharedText(activity));
  }

  @Test
  public void shareWhileRunningOverwritesAndBlankIsIgnored() throws Exception {
    // A share to the running activity replaces the pending text, and a share of only spaces does
    // not clear "drugi"; after one read nothing is left.
    ActivityController<MainActivity> controller = AppHost.start(AppHost.share("pierwszy"));
    controller.newIntent(AppHost.share("drugi"));
    controller.newIntent(AppHost.share("   "));
    assertEquals("drugi", sharedText(controller.get()));
    assertNull(sharedText(controller.get()));
  }

  @Test
  public void shareTextOpensChooserWithDefaultTitle() throws Exception {
    MainActivity activity = AppHost.start(AppHost.launcher()).get();
    // The options carry only text, so the chooser must use its default title.
    JSONObject answer = AppHost.call(activity, "AppSettings", "shareText", "{\"text\":\"Leci!\"}");
    assertTrue(answer.toString(), answer.getBoolean("success"));
    // The plugin is expected to start a chooser that wraps a plain-text ACTION_SEND carrying the
    // given text.
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals("Poleć Leci Coś?", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("text/plain", send.getType());
    assertEquals("Leci!", send.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void shareTextWithoutTextIsRejected() throws Exception {
    MainActivity activity = AppHost.start(AppHost.launcher()).get();
    // A missing text key and an empty string must both fail with the same message, and neither may
    // start an activity.
    for (String options : new String[] {"{}", "{\"text\":\"\"}"}) {
      JSONObject answer = AppHost.call(activity, "AppSettings", "shareText", options);
      assertFalse(answer.getBoolean("success"));
      assertEquals("Brak tekstu do udostępnienia",
          answer.getJSONObject("error").getString("message"));
    }
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void openNotificationSettingsOpensTheAppsNotificationPage() throws Exception {
    MainActivity activity = AppHost.start(AppHost.launcher()).get();
    // With no extra setup Robolectric records any started intent, so the plugin's first choice is
    // what gets queued: the notification page for the app's own package.
    assertTrue(AppHost.call(activity, "AppSettings", "openNotificationSettings", "{}")
        .getBoolean("success"));
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
    assertEquals("pl.belrilio.radar", intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
  }

  @Test
  public void openNotificationSettingsFallsBackToAppDetails() throws Exception {
    MainActivity activity = AppHost.start(AppHost.launcher()).get();
    // Only the app details page can be opened on this device.
    shadowOf(activity.getApplication()).checkActivities(true);
    ResolveInfo details = new ResolveInfo();
    details.activityInfo = new ActivityInfo();
    details.activityInfo.packageName = "com.android.settings";
    details.activityInfo.name = "Details";
    // The registered intent must match the fallback's action and package: data URI exactly, or it
    // would not resolve either.
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:pl.belrilio.radar")),
        details);
    // The call still reports success because the fallback page opened.
    assertTrue(AppHost.call(activity, "AppSettings", "openNotificationSettings", "{}")
        .getBoolean("success"));
    assertDetailsPageOpened(shadowOf(activity));
  }

  @Test
  public void openAppSettingsOpensAppDetails() throws Exception {
    MainActivity activity = AppHost.start(AppHost.launcher()).get();
    assertTrue(AppHost.call(activity, "AppSettings", "openAppSettings", "{}")
        .getBoolean("success"));
    assertDetailsPageOpened(shadowOf(activity));
  }

  /**
   * Pops the next started activity, checks that it is the details page for the app's package, then
   * requires the queue to be empty, so exactly one activity was started.
   */
  private static void assertDetailsPageOpened(ShadowActivity activity) {
    Intent intent = activity.getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
    assertEquals(Uri.parse("package:pl.belrilio.radar"), intent.getData());
    assertNull(activity.getNextStartedActivity());
  }

  /**
   * Returns the text field of the answer's data, or null when data has no text key, which is how
   * an empty store shows up.
   */
  private static String sharedText(MainActivity activity) throws Exception {
    JSONObject answer = AppHost.call(activity, "AppSettings", "consumeSharedText", "{}");
    JSONObject data = answer.getJSONObject("data");
    return data.has("text") ? data.getString("text") : null;
  }
}
