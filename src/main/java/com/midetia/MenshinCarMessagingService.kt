package com.midetia

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Hands car push messages to the inbox check and new tokens to the car module. */
class MenshinCarMessagingService : FirebaseMessagingService() {
  override fun onMessageReceived(message: RemoteMessage) {
    try {
      MenshinCarMessaging.queueMetadataSync(applicationContext, message.data)
    } catch (_: Exception) {
      // A message that fails the metadata checks is dropped.
    }
  }

  override fun onNewToken(token: String) {
    MenshinCarPush.onTokenChanged?.invoke()
  }
}
