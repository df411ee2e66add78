/*
 * Stand-in for Google's push client (firebase-messaging): this install's token and its topic
 * subscriptions, kept on the device, since Google's servers cannot be reached here. Each call
 * answers with a completed Task from play-services-tasks.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class FirebaseMessaging {

  // Topic names the push service accepts.
  private static final Pattern TOPIC = Pattern.compile("[a-zA-Z0-9\\-_.~%]{1,900}");
  private static FirebaseMessaging instance;

  private final Set<String> topics = new HashSet<>();
  private String token;

  public static synchronized FirebaseMessaging getInstance() {
    if (instance == null) instance = new FirebaseMessaging();
    return instance;
  }

  public synchronized Task<String> getToken() {
    if (token == null) {
      byte[] bytes = new byte[32];
      new SecureRandom().nextBytes(bytes);
      StringBuilder sb = new StringBuilder();
      for (byte b : bytes) sb.append(String.format("%02x", b));
      token = sb.toString();
    }
    return Tasks.forResult(token);
  }

  public synchronized Task<Void> subscribeToTopic(String topic) {
    if (!TOPIC.matcher(topic).matches()) return invalid(topic);
    topics.add(topic);
    return Tasks.forResult(null);
  }

  public synchronized Task<Void> unsubscribeFromTopic(String topic) {
    if (!TOPIC.matcher(topic).matches()) return invalid(topic);
    topics.remove(topic);
    return Tasks.forResult(null);
  }

  private static Task<Void> invalid(String topic) {
    return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
  }
}
