/*
 * Feeds pushes and a new token to BelrilioMessagingService the way the push service would, through
 * AppHost.push and a NEW_TOKEN intent. It then checks the notifications in the shadow
 * NotificationManager and the values left in the service's shared preferences. setUp grants the
 * notification permission and stores a border, so radar pushes are measured against a fixed line
 * while the filter's other fields keep their defaults. Notifications are looked up by the hashCode
 * of the push key, or of the episode id for radar alerts.
 */
package pl.belrilio.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** J10–J12: pushes and tokens as the push service hands them to BelrilioMessagingService. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

  /**
   * All radar alerts of one episode share this id, so a later object replaces the earlier
   * notification instead of adding one.
   */
  private static final int EPISODE_ID = VariantB.RADAR_EPISODE_NOTIFICATION_ID.hashCode();

  private Application app;
  private SharedPreferences prefs;
  private ShadowNotificationManager notifications;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // Posting is gated on this permission, so it must be granted before any push.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    prefs = app.getSharedPreferences(BelrilioMessagingService.PREFS, Context.MODE_PRIVATE);
    // The border runs along latitude 52; pushLevel stays at its default 2 (red only).
    prefs.edit().putString("border", "[[52.0,20.0],[52.0,24.0]]").apply();
    notifications = shadowOf(app.getSystemService(NotificationManager.class));
  }

  @Test
  public void radarAlertRingsThenUpdatesSilently() {
    // 0.1 degrees north of the line at longitude 22 is about 0.1 × 111 ≈ 11 km, which is red:
    // critical channel, maximum priority, a full-screen intent, and "≈11 km" in the text.
    radar("obj-1", 52.1);
    Notification alert = notifications.getNotification(EPISODE_ID);
    assertEquals(NotificationChannels.CRITICAL, alert.getChannelId());
    assertEquals(Notification.PRIORITY_MAX, alert.priority);
    assertNotNull(alert.fullScreenIntent);
    assertEquals("Obiekt. \u224811 km od granicy wojewodztwa.",
        alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    // The stored episode record begins with its colour and a tab, which shows the episode was
    // saved.
    assertTrue(prefs.getString("radarEpisode", "").startsWith("red\t"));

    // A second object at about 5.5 km, also red, updates the same notification instead of adding
    // one. It has no full-screen intent and sets only-alert-once, so it does not ring again.
    radar("obj-2", 52.05);
    Notification update = notifications.getNotification(EPISODE_ID);
    assertEquals(1, notifications.size());
    assertNull(update.fullScreenIntent);
    assertTrue((update.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
  }

  @Test
  public void skippedPushesPostNothing() {
    // The first alert is shown and then cleared, so that only the pushes that follow are counted.
    radar("obj-1", 52.1);
    app.getSystemService(NotificationManager.class).cancelAll();
    radar("obj-1", 52.1); // the same object at the same colour
    radar("obj-3", 52.4); // orange, below pushLevel 2
    // At pushLevel 2 sirens are filtered out, and a push with no extras has no kind and is
    // skipped.
    AppHost.push("kind", "siren", "key", "syrena:1", "title", "Syrena", "body", "Syrena.");
    AppHost.push();
    assertEquals(0, notifications.size());
  }

  @Test
  public void rcbCalmAndCancellationFollowEachOther() {
    // A red RCB alert for rso-7 is shown on the critical channel and recorded as shown, which
    // later lets the calm and the cancellation through.
    AppHost.push("kind", "rcb", "key", "rcb:rso-7", "level", "red", "title", "RCB",
        "body", "Alert RCB.", "rcb", "{\"slug\":\"rso-7\",\"level\":2}");
    Notification rcb = notifications.getNotification("rcb:rso-7".hashCode());
    assertEquals(NotificationChannels.CRITICAL, rcb.getChannelId());

    // This calm is the first one after the red RCB warning, so it is shown, quietly, on the info
    // channel at low priority.
    AppHost.push("kind", "calm", "key", "calm:1", "title", "Spokojniej", "body", "Spokojniej.");
    Notification calm = notifications.getNotification("calm:1".hashCode());
    assertEquals(NotificationChannels.INFO, calm.getChannelId());
    assertEquals(Notification.PRIORITY_LOW, calm.priority);

    // The cancellation key ends in rso-7, so it is shown and removes that slug, which leaves the
    // stored list empty.
    AppHost.push("kind", "cancellation", "key", "odwolanie:rso-7", "title", "Odwołanie",
        "body", "Odwołano.");
    assertNotNull(notifications.getNotification("odwolanie:rso-7".hashCode()));
    assertEquals("", prefs.getString("shownRcbSlugs", null));

    // After clearing, the second calm finds its warning already answered, and the repeated
    // cancellation finds no slug left, so neither is posted.
    app.getSystemService(NotificationManager.class).cancelAll();
    AppHost.push("kind", "calm", "key", "calm:2", "title", "Spokojniej", "body", "Spokojniej.");
    AppHost.push("kind", "cancellation", "key", "odwolanie:rso-7", "title", "Odwołanie",
        "body", "Odwołano.");
    assertEquals(0, notifications.size());
  }

  @Test
  public void newTokenIsStored() {
    // The service is started with the NEW_TOKEN action and the token as an extra, and must store
    // it under fcmToken.
    Intent intent = new Intent(FirebaseMessagingService.NEW_TOKEN).putExtra("token", "tok-123");
    Robolectric.buildService(BelrilioMessagingService.class, intent).create().startCommand(0, 1);
    assertEquals("tok-123", prefs.getString("fcmToken", null));
  }

  @Test
  public void updateNoticeOpensTheSiteOncePerNewerVersion() {
    // A newer versionCode with a URL on the site gives a notice on the updates channel whose tap
    // opens that URL with ACTION_VIEW.
    AppHost.push("kind", "update", "versionCode", "2", "url", "https://app-site.example/pobierz");
    Notification notice = notifications.getNotification("update:2".hashCode());
    assertEquals(NotificationChannels.UPDATES, notice.getChannelId());
    assertEquals("Nowa wersja Leci Coś?", notice.extras.getString(Notification.EXTRA_TITLE));
    Intent open = shadowOf(notice.contentIntent).getSavedIntent();
    assertEquals(Intent.ACTION_VIEW, open.getAction());
    assertEquals(Uri.parse("https://app-site.example/pobierz"), open.getData());

    app.getSystemService(NotificationManager.class).cancelAll();
    // Once version 2 has been announced, the same version, a lower one and a non-numeric one are
    // all dropped.
    AppHost.push("kind", "update", "versionCode", "2", "url", "https://app-site.example/pobierz");
    AppHost.push("kind", "update", "versionCode", "1");
    AppHost.push("kind", "update", "versionCode", "nowa");
    assertEquals(0, notifications.size());

    // A host that only begins with the site's name is not accepted, so the notice for version 3
    // opens MainActivity instead of the URL.
    AppHost.push("kind", "update", "versionCode", "3", "url", "https://app-site.example.evil/x");
    open = shadowOf(notifications.getNotification("update:3".hashCode()).contentIntent)
        .getSavedIntent();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
  }

  @Test
  public void onlyHttpsUrlsOfTheSiteAreTrusted() {
    // Only https on the site's host or its www subdomain passes; plain http, a host that merely
    // ends with the site's name, one that merely begins with it, and null are all refused.
    assertTrue(AppUpdate.trustedUrl("https://app-site.example/x"));
    assertTrue(AppUpdate.trustedUrl("https://www.app-site.example"));
    assertFalse(AppUpdate.trustedUrl("http://app-site.example/x"));
    assertFalse(AppUpdate.trustedUrl("https://evilapp-site.example"));
    assertFalse(AppUpdate.trustedUrl("https://app-site.example.evil/x"));
    assertFalse(AppUpdate.trustedUrl(null));
  }

  /** A radar push for an object at this latitude, straight north of the border's middle. */
  private static void radar(String key, double lat) {
    // With the border at latitude 52 and the object at longitude 22, the distance is about (lat −
    // 52) × 111 km, so 52.4 gives about 44 km, which is orange.
    AppHost.push("kind", "radar", "key", key, "title", "Dron", "body", "Obiekt.",
        "object", "{\"lat\":" + lat + ",\"lng\":22.0}");
  }
}
