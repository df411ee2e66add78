/*
 * Stand-in for Google's push client (firebase-messaging), which needs Google Play services and
 * Google's servers: none is here. Only the members the app calls. The push service starts this
 * service with a MESSAGING_EVENT intent whose extras are the push's data, or with a NEW_TOKEN
 * intent carrying "token".
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

  public static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
  public static final String NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && MESSAGING_EVENT.equals(intent.getAction())) {
      onMessageReceived(new RemoteMessage(intent.getExtras()));
    } else if (intent != null && NEW_TOKEN.equals(intent.getAction())) {
      onNewToken(intent.getStringExtra("token"));
    }
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  public void onMessageReceived(RemoteMessage message) {
  }

  public void onNewToken(String token) {
  }
}
