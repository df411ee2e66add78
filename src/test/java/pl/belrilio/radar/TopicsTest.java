/*
 * Calls the Topics plugin with the same bridge message the web code sends, on a MainActivity
 * started fresh before each test. The subscription tests check success and the error messages. The
 * filter tests read back what setFilter stored using VariantB.readFilter, then push a radar alert
 * to see the stored filter applied. The remaining tests check the test alarm, the
 * blocked-notification answer, and that initFcm returns one stable token.
 */
package pl.belrilio.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J6–J9: the Topics plugin through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class TopicsTest {

  private MainActivity activity;

  @Before
  public void start() {
    // Every test gets its own activity and bridge, which all the plugin calls below go through.
    activity = AppHost.start(AppHost.launcher()).get();
  }

  @Test
  public void subscribeAndUnsubscribeResolve() throws Exception {
    // Both calls must resolve with success for a valid topic name.
    assertTrue(call("subscribe", "{\"topic\":\"woj-mazowieckie\"}").getBoolean("success"));
    assertTrue(call("unsubscribe", "{\"topic\":\"woj-mazowieckie\"}").getBoolean("success"));
  }

  @Test
  public void missingAndRefusedTopicsAreRejected() throws Exception {
    // A missing topic and an empty one give the same required-field message; a topic with a space
    // or a slash is refused, with the topic appended to the message.
    assertEquals("Wymagane pole: topic", error("subscribe", "{}"));
    assertEquals("Wymagane pole: topic", error("unsubscribe", "{\"topic\":\"\"}"));
    assertEquals("Subskrypcja nieudana: zły temat",
        error("subscribe", "{\"topic\":\"zły temat\"}"));
    assertEquals("Wyrejestrowanie tematu nieudane: a/b",
        error("unsubscribe", "{\"topic\":\"a/b\"}"));
  }

  @Test
  public void setFilterDecidesTheFollowingPush() throws Exception {
    // Posting needs this permission; without it the radar push below would show nothing.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // Selects powiat mode with a reference point and a two-point border; pushLevel 3 lets orange
    // through.
    assertTrue(call("setFilter", "{\"mode\":\"powiat\",\"pushLevel\":3,\"powiat\":\"siedlecki\","
        + "\"lat\":52.1677,\"lng\":22.2901,\"border\":[[52.0,23.0],[53.0,23.5]]}")
        .getBoolean("success"));
    // readFilter reads the preferences file the messaging service uses, so this shows that
    // setFilter wrote where pushes look.
    VariantB.Filter filter = VariantB.readFilter(prefs());
    assertEquals("siedlecki", filter.powiat);
    assertEquals(52.1677, filter.refLat, 0);
    assertEquals(22.2901, filter.refLng, 0);
    assertEquals(2, filter.border.length);
    // About 80 km north of the powiat's point: orange from the powiat, which pushLevel 3 lets in.
    AppHost.push("kind", "radar", "key", "obj-1", "title", "Dron", "body", "Obiekt.",
        "object", "{\"lat\":52.887,\"lng\":22.2901}");
    // Nothing else was posted in this test, so the first notification is the radar alert.
    Notification shown = shadowOf(activity.getSystemService(NotificationManager.class))
        .getAllNotifications().get(0);
    assertEquals(NotificationChannels.WARNING, shown.getChannelId());
    // 52.887 − 52.1677 = 0.7193 degrees at the same longitude, which is about 80 km; the text
    // reports that distance as measured from the powiat.
    assertEquals("Obiekt. \u224880 km od Twojego powiatu.",
        shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
  }

  @Test
  public void setFilterRewritesTheWholeFilter() throws Exception {
    call("setFilter", "{\"mode\":\"powiat\",\"pushLevel\":4,\"powiat\":\"siedlecki\","
        + "\"lat\":52.1,\"lng\":22.2,\"border\":[[52.0,23.0],[53.0,23.5]]}");
    // The second call omits mode, pushLevel, powiat and lng and sends an empty border. Every field
    // is rewritten rather than merged, so they fall back to voivodeship, 2, null, no reference
    // point and no border.
    call("setFilter", "{\"lat\":52.1,\"border\":[]}");
    VariantB.Filter filter = VariantB.readFilter(prefs());
    assertEquals("voivodeship", filter.mode);
    assertEquals(2, filter.pushLevel);
    assertNull(filter.powiat);
    assertFalse(filter.hasRef);
    assertNull(filter.border);
  }

  @Test
  public void testNotificationRingsOnTheCriticalChannel() throws Exception {
    // testNotification must post at once on the critical channel, at maximum priority and with a
    // full-screen intent, like a real red alert.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    JSONObject data = call("testNotification", "{}").getJSONObject("data");
    assertTrue(data.getBoolean("ok"));
    Notification shown = shadowOf(activity.getSystemService(NotificationManager.class))
        .getAllNotifications().get(0);
    assertEquals(NotificationChannels.CRITICAL, shown.getChannelId());
    assertEquals("🔴 Test alarmu — Leci Coś?",
        shown.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(Notification.PRIORITY_MAX, shown.priority);
    assertNotNull(shown.fullScreenIntent);
  }

  @Test
  public void testNotificationReportsBlockedNotifications() throws Exception {
    // With the permission denied, the call still succeeds but reports ok false with an
    // explanation, and nothing is posted.
    shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    JSONObject data = call("testNotification", "{}").getJSONObject("data");
    assertFalse(data.getBoolean("ok"));
    assertEquals("Android blokuje powiadomienia tej aplikacji.", data.getString("error"));
    assertEquals(0, shadowOf(activity.getSystemService(NotificationManager.class)).size());
  }

  @Test
  public void initFcmGivesThisInstallsToken() throws Exception {
    // The token must not be empty, and a second call must return the same token.
    JSONObject first = call("initFcm", "{}").getJSONObject("data");
    assertTrue(first.getBoolean("ok"));
    assertFalse(first.getString("token").isEmpty());
    assertEquals(first.getString("token"),
        call("initFcm", "{}").getJSONObject("data").getString("token"));
  }

  private JSONObject call(String method, String options) throws Exception {
    return AppHost.call(activity, "Topics", method, options);
  }

  /**
   * Asserts that the call failed before returning its error message, so callers compare only the
   * text.
   */
  private String error(String method, String options) throws Exception {
    JSONObject answer = call(method, options);
    assertFalse(answer.getBoolean("success"));
    return answer.getJSONObject("error").getString("message");
  }

  private SharedPreferences prefs() {
    return activity.getSharedPreferences(BelrilioMessagingService.PREFS, Context.MODE_PRIVATE);
  }
}
