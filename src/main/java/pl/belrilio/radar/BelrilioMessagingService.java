/*
 * Receives FCM data pushes and turns them into system notifications. A push with kind=update goes
 * to AppUpdate. Any other push goes through VariantB: a decision is made from the user's filter,
 * which TopicsPlugin stores in the PREFS file; the decision is then gated against the stored state
 * and the current time, the state is written back, and show builds the notification. showTest
 * builds a Decision by hand and reuses the same show path, and onNewToken stores the FCM token in
 * the same prefs file.
 */
package pl.belrilio.radar;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Odbiór pushy FCM, filtrowanie przez VariantB (filtr użytkownika i stan)
 * oraz prezentowanie powiadomienia systemowego. Push z kind=update trafia
 * do AppUpdate.
 */
public class BelrilioMessagingService extends FirebaseMessagingService {

  /**
   * Shared prefs file name, also read by TopicsPlugin (the filter) and AppUpdate (the last version
   * announced).
   */
  static final String PREFS = "belrilio_vb";

  @Override
  public void onMessageReceived(RemoteMessage message) {
    Map<String, String> d = message.getData();
    // Pushes with no data payload are ignored.
    if (d == null || d.isEmpty()) return;
    if ("update".equals(d.get("kind"))) {
      AppUpdate.handle(this, d); // powiadomienie o nowej wersji — nie alert
      return;
    }
    SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
    VariantB.Decision decided = VariantB.decide(d, VariantB.readFilter(prefs));
    VariantB.State state = VariantB.readState(prefs);
    VariantB.Decision decision = VariantB.gate(d, decided, state, System.currentTimeMillis());
    // The state object given to gate is saved before the show check, so it is written even for
    // pushes that end up not shown.
    VariantB.writeState(prefs, state);
    if (!decision.show) return;
    // The push's "key" becomes the dedup key; when it is missing, show falls back to a time-based
    // id.
    show(this, d.get("key"), decision);
  }

  @Override
  public void onNewToken(String token) {
    // Nowy token FCM zapisywany w prefs.
    getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("fcmToken", token).apply();
  }

  /** Lokalne powiadomienie testowe z kanału alarmu krytycznego. */
  static boolean showTest(Context ctx) {
    // On Android 13+ the method returns false without posting when POST_NOTIFICATIONS is not
    // granted, which lets TopicsPlugin report the block to the web code.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) return false;
    VariantB.Decision d = new VariantB.Decision();
    d.show = true;
    d.channel = NotificationChannels.CRITICAL;
    d.critical = true;
    d.silent = false;
    d.title = "🔴 Test alarmu — Leci Coś?";
    d.body = "To jest powiadomienie testowe. Prawdziwy alarm z tematu Twojego "
        + "województwa zadzwoni i wygląda tak samo.";
    // The timestamp makes the dedup key different for each test.
    show(ctx, "test:" + System.currentTimeMillis(), d);
    return true;
  }

  private static void show(Context ctx, String dedupKey, VariantB.Decision d) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) return; // bez uprawnienia nie pokazuj
    NotificationChannels.ensure(ctx);

    // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of stacking a new one.
    // Request code 0 with UPDATE_CURRENT makes all alerts share one PendingIntent, and AppUpdate
    // uses request code 1 so the two do not overwrite each other.
    Intent open = new Intent(ctx, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent pi = PendingIntent.getActivity(ctx, 0, open,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, d.channel)
        .setSmallIcon(R.drawable.ic_stat_alert)
        .setContentTitle(d.title)
        .setContentText(d.body)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(d.body))
        .setAutoCancel(true)
        .setContentIntent(pi)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

    boolean silentUpdate = "silentUpdate".equals(d.notifyMode);
    // Priority selects the behavior on Android before 8, where there are no channels: a critical
    // alert gets the alarm category, maximum priority and a full-screen intent; a silent one gets
    // low priority; any other gets high priority.
    if (d.critical) {
      b.setCategory(NotificationCompat.CATEGORY_ALARM)
          .setPriority(NotificationCompat.PRIORITY_MAX);
      // Cicha aktualizacja nie odpala pełnego alarmu ekranowego.
      if (!silentUpdate) b.setFullScreenIntent(pi, true);
    } else if (d.silent) {
      // Ciche: niski priorytet.
      b.setPriority(NotificationCompat.PRIORITY_LOW);
    } else {
      b.setPriority(NotificationCompat.PRIORITY_HIGH);
    }

    // In silentUpdate mode, replacing the earlier notification makes no sound and raises no second
    // alert, whatever the channel is set to.
    if (silentUpdate) {
      b.setOnlyAlertOnce(true); b.setSilent(true);
    }

    // Przed Androidem 8 dźwięk i wibrację ustawia samo powiadomienie.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      if (d.silent || silentUpdate) {
        b.setSilent(true);
      } else {
        // On these older versions sound, vibration and lights must be set on each notification.
        // The vibration pattern is no delay, 400 ms on, 200 ms off, 400 ms on.
        b.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        b.setVibrate(new long[]{0, 400, 200, 400});
        b.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
      }
    }

    // Z notifyMode stały identyfikator: kolejne powiadomienia zastępują poprzednie.
    int id = d.notifyMode != null ? VariantB.RADAR_EPISODE_NOTIFICATION_ID.hashCode()
        : (dedupKey != null ? dedupKey.hashCode() : (int) System.currentTimeMillis());
    // When the same dedup key is posted again, its hash gives the same id and the earlier
    // notification is replaced; a missing key uses the current milliseconds cut to int.
    NotificationManagerCompat.from(ctx).notify(id, b.build());
  }
}
