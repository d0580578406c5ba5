package com.midetia

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/** Periodic and push-triggered inbox checks; a failed check is the work's failure. */
class MenshinCarInboxWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
  override fun doWork(): Result =
    try {
      MenshinCarMessaging.sync(applicationContext)
      Result.success()
    } catch (_: Exception) {
      Result.failure()
    }
}

/** Runs one queued notification or car action. It is never retried automatically. */
class MenshinCarActionWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
  override fun doWork(): Result =
    try {
      MenshinCarMessaging.executeQueued(
        applicationContext,
        checkNotNull(inputData.getString("nonce")),
        checkNotNull(inputData.getString("type")),
      )
      Result.success()
    } catch (_: Exception) {
      Result.failure()
    }
}
