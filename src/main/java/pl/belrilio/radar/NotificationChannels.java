/*
 * Creates the app's four notification channels on Android 8 and later. MainActivity calls ensure
 * at startup, and the alert and update paths call it again before each notification, so the calls
 * repeat. Creating a channel whose id already exists does not reset the importance, sound or
 * vibration the user has chosen, so edits here mostly affect new installs or new ids.
 * Notifications pick a channel through these id constants.
 */
package pl.belrilio.radar;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

/**
 * Kanały powiadomień: dwa poziomy alarmu, informacja o końcu zagrożenia
 * i nowe wersje aplikacji.
 */
public final class NotificationChannels {

  /**
   * The system stores channels by id, so renaming an id creates a new channel and leaves the old
   * one in the settings.
   */
  public static final String CRITICAL = "alarm_krytyczny";
  public static final String WARNING = "alarm_ostrzegawczy";
  public static final String INFO = "informacja";
  public static final String UPDATES = "aktualizacje";

  private NotificationChannels() {
  }

  public static void ensure(Context ctx) {
    // Channels exist only from Android 8. Older versions get sound and vibration from the
    // notification itself in BelrilioMessagingService.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    // Without a NotificationManager no channel is created.
    if (nm == null) return;
    // Both alarm channels use the default notification sound with notification and sonification
    // audio attributes.
    Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    AudioAttributes attrs = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build();

    // Najwyższy priorytet: bezpośrednie zagrożenie, dźwięk + wibracja.
    NotificationChannel critical = new NotificationChannel(CRITICAL, "Alarm bezpośredni",
        NotificationManager.IMPORTANCE_HIGH);
    critical.setDescription("Bezpośrednie zagrożenie - najwyższy priorytet, dźwięk i wibracja.");
    critical.enableVibration(true);
    critical.setSound(sound, attrs);
    // VISIBILITY_PUBLIC shows the full alert content on the lock screen.
    critical.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
    nm.createNotificationChannel(critical);

    // Ostrzeżenie: dźwięk i wibracja.
    NotificationChannel warning = new NotificationChannel(WARNING, "Podwyższona gotowość",
        NotificationManager.IMPORTANCE_HIGH);
    // This channel differs from the critical one only in id, name and description; both use high
    // importance, sound and vibration.
    warning.setDescription("Ostrzeżenie - dźwięk i wibracja.");
    warning.enableVibration(true);
    warning.setSound(sound, attrs);
    warning.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
    nm.createNotificationChannel(warning);

    // Informacja: bez dźwięku i wibracji.
    NotificationChannel info = new NotificationChannel(INFO, "Informacja o końcu zagrożenia",
        NotificationManager.IMPORTANCE_LOW);
    info.setDescription("Koniec zagrożenia, \"Spokojniej\", pytania o zgłoszenia - bez dźwięku.");
    info.enableVibration(false);
    // IMPORTANCE_LOW together with a null sound keeps these notifications silent.
    info.setSound(null, null);
    nm.createNotificationChannel(info);

    // Systemowa wiadomość o nowej wersji aplikacji (bez wibracji).
    NotificationChannel update = new NotificationChannel(UPDATES,
        "Nowa wersja aplikacji", NotificationManager.IMPORTANCE_DEFAULT);
    update.setDescription("Informacja, że na stronie jest nowa wersja Leci Coś? do pobrania.");
    update.enableVibration(false);
    // No sound is set, so this channel keeps the system default sound at default importance,
    // without vibration.
    nm.createNotificationChannel(update);
  }
}
