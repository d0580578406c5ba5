package com.midetia

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.RemoteInput

/**
 * Receives the car notifications' reply and mark-read actions and queues them off the main
 * thread.
 */
class MenshinCarActionService : Service() {
  private val main = Handler(Looper.getMainLooper())

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val nonce = intent?.data?.lastPathSegment
    val type = when (intent?.action) {
      MenshinCarNotifications.REPLY -> "reply"
      MenshinCarNotifications.READ -> "read"
      else -> null
    }
    if (nonce == null || type == null) {
      stopSelf(startId)
      return START_NOT_STICKY
    }
    val text =
      if (type == "reply") {
        RemoteInput.getResultsFromIntent(intent)?.getCharSequence(MenshinCarNotifications.INPUT)?.toString()
      } else null
    Thread {
      try {
        MenshinCarMessaging.queueAction(applicationContext, nonce, type, text)
      } catch (_: Exception) {
      } finally {
        main.post { stopSelf(startId) }
      }
    }.start()
    return START_NOT_STICKY
  }
}
