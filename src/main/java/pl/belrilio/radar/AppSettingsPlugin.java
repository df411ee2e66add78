/*
 * Bridges web code to system features it cannot reach from a browser: it opens the share chooser
 * for a text, opens this app's notification or details settings page, and hands over text that
 * other apps shared into the app. MainActivity writes the shared text into the static
 * pendingSharedText field, and consumeSharedText reads it and clears it.
 */
package pl.belrilio.radar;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Drobne mosty do systemu potrzebne webowi w przeglądarce nieosiągalne:
 * ustawienia powiadomień aplikacji, udostępnianie tekstu i jego odbiór.
 */
@CapacitorPlugin(name = "AppSettings")
public class AppSettingsPlugin extends Plugin {

  // Latest text received via ACTION_SEND; web code consumes it once.
  static volatile String pendingSharedText;

  /**
   * Returns the pending text under "text", or null when none is waiting, then clears the field so
   * each shared text reaches the web code once.
   */
  @PluginMethod
  public void consumeSharedText(PluginCall call) {
    JSObject ret = new JSObject();
    ret.put("text", pendingSharedText);
    pendingSharedText = null;
    call.resolve(ret);
  }

  /** Otwiera systemowe okno udostępniania tekstu. */
  @PluginMethod
  public void shareText(PluginCall call) {
    String text = call.getString("text");
    // Both null and empty text are rejected, but text made only of whitespace passes.
    if (text == null || text.isEmpty()) {
      call.reject("Brak tekstu do udostępnienia");
      return;
    }
    Intent send = new Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, text);
    // The title falls back to a fixed one when the call has no "title". NEW_TASK lets
    // startActivity run from a context that is not an Activity.
    Intent chooser = Intent
        .createChooser(send, call.getString("title", "Poleć Leci Coś?"))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      getContext().startActivity(chooser);
      call.resolve();
    } catch (Exception ex) {
      call.reject("Nie udało się otworzyć okna udostępniania", ex);
    }
  }

  /** Otwiera stronę powiadomień aplikacji, a gdy się nie da — szczegóły aplikacji. */
  @PluginMethod
  public void openNotificationSettings(PluginCall call) {
    // EXTRA_APP_PACKAGE points the settings page at this app's own package.
    Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      getContext().startActivity(intent);
    } catch (Exception ex) {
      // If no activity handles the notification-settings action, the details page opens instead;
      // the call resolves after either path, so the web code cannot tell which page opened.
      openDetails();
    }
    call.resolve();
  }

  @PluginMethod
  public void openAppSettings(PluginCall call) {
    openDetails();
    call.resolve();
  }

  /**
   * Exceptions are not caught here, so a failure passes to the caller.
   */
  private void openDetails() {
    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        .setData(Uri.fromParts("package", getContext().getPackageName(), null))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    getContext().startActivity(intent);
  }
}
