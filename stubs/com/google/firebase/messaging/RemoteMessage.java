/*
 * Stand-in for Google's push client (firebase-messaging): a push as it arrives, made from its data
 * (a Bundle of string values).
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

  private final Map<String, String> data = new HashMap<>();

  public RemoteMessage(Bundle bundle) {
    if (bundle == null) return;
    for (String key : bundle.keySet()) {
      Object value = bundle.get(key);
      if (value instanceof String) data.put(key, (String) value);
    }
  }

  public Map<String, String> getData() {
    return data;
  }
}
