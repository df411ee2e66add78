package pl.belrilio.radar;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONArray;

/**
 * Tematy FCM, token FCM i filtr powiadomień zapisywany w prefs, z których
 * korzysta VariantB w BelrilioMessagingService.
 */
@CapacitorPlugin(name = "Topics")
public class TopicsPlugin extends Plugin {

  /**
   * This must be the prefs file that BelrilioMessagingService reads the filter from.
   */
  private SharedPreferences prefs() {
    return getContext().getSharedPreferences(BelrilioMessagingService.PREFS,
        Context.MODE_PRIVATE);
  }

  /**
   * Subscribes to an FCM topic.
   */
  @PluginMethod
  public void subscribe(PluginCall call) {
    String topic = call.getString("topic");
    // An empty topic is rejected before reaching FCM.
    if (topic == null || topic.isEmpty()) {
      call.reject("Wymagane pole: topic");
      return;
    }
    FirebaseMessaging.getInstance().subscribeToTopic(topic)
        .addOnCompleteListener(task -> {
          // The call settles asynchronously, once FCM finishes the subscription.
          if (task.isSuccessful()) {
            call.resolve();
          } else {
            call.reject("Subskrypcja nieudana: " + topic, task.getException());
          }
        });
  }

  /**
   * Unsubscribes from an FCM topic.
   */
  @PluginMethod
  public void unsubscribe(PluginCall call) {
    String topic = call.getString("topic");
    if (topic == null || topic.isEmpty()) {
      call.reject("Wymagane pole: topic");
      return;
    }
    FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
        .addOnCompleteListener(task -> {
          if (task.isSuccessful()) {
            call.resolve();
          } else {
            call.reject("Wyrejestrowanie tematu nieudane: " + topic, task.getException());
          }
        });
  }

  /**
   * Zapisuje filtr do prefs (mode, pushLevel, powiat, lat/lng, border).
   * Klucze zgodne z VariantB.
   */
  @PluginMethod
  public void setFilter(PluginCall call) {
    SharedPreferences.Editor e = prefs().edit();
    // Each call rewrites the whole filter. mode defaults to "voivodeship" and pushLevel to 2 when
    // omitted.
    e.putString("mode", call.getString("mode", "voivodeship"));
    e.putInt("pushLevel", call.getInt("pushLevel", 2));
    String powiat = call.getString("powiat");
    // An omitted powiat removes the stored one rather than keeping the previous value.
    if (powiat != null) e.putString("powiat", powiat); else e.remove("powiat");
    // Punkt odniesienia zapisany jako surowe bity double.
    Double lat = call.getDouble("lat");
    Double lng = call.getDouble("lng");
    // Both coordinates are required; if either is missing, both stored values are removed.
    if (lat != null && lng != null) {
      // SharedPreferences has no double type. The raw long bits keep the exact value and must be
      // read back with Double.longBitsToDouble.
      e.putLong("refLat", Double.doubleToRawLongBits(lat));
      e.putLong("refLng", Double.doubleToRawLongBits(lng));
    } else {
      e.remove("refLat").remove("refLng");
    }
    JSONArray border = call.getArray("border", null);
    // An empty array is treated like a missing one. The border is stored as JSON text.
    if (border != null && border.length() > 0) e.putString("border", border.toString());
    else e.remove("border");
    // apply writes asynchronously; a push arriving right away may still see the in-memory values.
    e.apply();
    call.resolve();
  }

  /**
   * Lokalne powiadomienie testowe z kanału alarmu krytycznego.
   */
  @PluginMethod
  public void testNotification(PluginCall call) {
    boolean ok = BelrilioMessagingService.showTest(getContext());
    JSObject ret = new JSObject();
    ret.put("ok", ok);
    if (!ok) ret.put("error", "Android blokuje powiadomienia tej aplikacji.");
    // Always resolves. A blocked notification is reported through ok=false and an error message,
    // not a reject.
    call.resolve(ret);
  }

  /**
   * Pobiera bieżący token FCM i zwraca go do JS.
   */
  @PluginMethod
  public void initFcm(PluginCall call) {
    // Failure also resolves, with ok=false and no token, so the JS side never gets a reject here.
    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
      JSObject ret = new JSObject();
      ret.put("ok", task.isSuccessful());
      if (task.isSuccessful()) ret.put("token", task.getResult());
      call.resolve(ret);
    });
  }
}
