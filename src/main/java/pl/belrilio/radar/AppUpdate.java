package pl.belrilio.radar;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.pm.PackageInfoCompat;

import java.util.Map;

/**
 * Systemowe powiadomienie o nowej wersji aplikacji, nadawane osobnym pushem
 * z kind=update.
 *
 * Nowość wersji ocenia się po versionCode (liczba całkowita) porównanym
 * z versionCode zainstalowanej aplikacji.
 */
final class AppUpdate {

  private static final String SITE_HOST = "app-site.example";
  private static final String LAST_SHOWN = "lastUpdateShown";

  private AppUpdate() {
  }

  /** Tylko adresy https strony aplikacji i jej subdomen. */
  static boolean trustedUrl(String rawUrl) {
    if (rawUrl == null) return false;
    Uri uri = Uri.parse(rawUrl);
    String host = uri.getHost();
    return "https".equals(uri.getScheme()) && host != null
        && (host.equals(SITE_HOST) || host.endsWith("." + SITE_HOST));
  }

  /** versionCode aktualnie zainstalowanej wersji (Long.MAX_VALUE przy błędzie). */
  static long ownVersionCode(Context ctx) {
    try {
      PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
      return PackageInfoCompat.getLongVersionCode(info);
    } catch (Exception e) {
      // Long.MAX_VALUE makes every pushed versionCode look older, so no update notice is shown
      // when the own version cannot be read.
      return Long.MAX_VALUE;
    }
  }

  /** Push o aktualizacji -> systemowe powiadomienie albo nic. */
  static void handle(Context ctx, Map<String, String> d) {
    final long latest;
    try {
      // A missing or non-numeric versionCode makes parseLong throw, and the push is dropped
      // silently.
      latest = Long.parseLong(d.get("versionCode"));
    } catch (Exception e) {
      return;
    }
    if (latest <= ownVersionCode(ctx)) return; // już mam tę wersję (lub nowszą)
    SharedPreferences prefs = ctx.getSharedPreferences(BelrilioMessagingService.PREFS,
        Context.MODE_PRIVATE);
    // Powiadomienie o tej samej (lub starszej) wersji nie jest pokazywane drugi raz.
    if (prefs.getLong(LAST_SHOWN, 0) >= latest) return;
    // Without the permission nothing is shown and LAST_SHOWN stays unchanged, so a later push for
    // the same version can still be shown.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) return;
    NotificationChannels.ensure(ctx);

    String url = d.get("url");
    Intent open = trustedUrl(url)
        ? new Intent(Intent.ACTION_VIEW, Uri.parse(url))
        : // Adres spoza strony nie jest otwierany; otworzy się aplikacja.
            new Intent(ctx, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // Request code 1 differs from the 0 used for alerts. With FLAG_UPDATE_CURRENT, this keeps the
    // two PendingIntents from overwriting each other.
    PendingIntent pi = PendingIntent.getActivity(ctx, 1, open,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    String title = d.get("title");
    String body = d.get("body");
    NotificationCompat.Builder b = new NotificationCompat.Builder(ctx,
            NotificationChannels.UPDATES)
        .setSmallIcon(R.drawable.ic_stat_alert)
        .setContentTitle(title == null || title.isEmpty() ? "Nowa wersja Leci Coś?" : title)
        .setContentText(body == null ? "" : body)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(body == null ? "" : body))
        .setAutoCancel(true)
        .setContentIntent(pi)
        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

    // The id depends only on the version, so a repeat for the same version replaces the notice,
    // while different versions stack.
    NotificationManagerCompat.from(ctx).notify(("update:" + latest).hashCode(), b.build());
    // Recorded only after notify, so the version counts as shown once the notice is posted.
    prefs.edit().putLong(LAST_SHOWN, latest).apply();
  }
}
