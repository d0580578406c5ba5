package com.midetia

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import org.robolectric.Robolectric
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.midetia.stubs.AndroidKeyStoreStandIn
import com.midetia.stubs.CarBackend
import java.io.File
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The backend stand-in on a localhost port, trusted through the JVM's trust store setting. */
fun startBackend(): CarBackend =
  CarBackend(File("stubs/car-backend/seed.json"), 0, File("target/car-backend")).also {
    System.setProperty("javax.net.ssl.trustStore", it.trustStore.absolutePath)
    System.setProperty("javax.net.ssl.trustStorePassword", "car-backend")
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
  }

/** Sends a notification action to the action service, as the system does, and waits for it. */
fun sendNotificationAction(action: NotificationCompat.Action, reply: String? = null) {
  val intent = Intent(shadowOf(action.actionIntent).savedIntent)
  if (reply != null) {
    RemoteInput.addResultsToIntent(
      action.remoteInputs!!, intent, Bundle().apply { putCharSequence(MenshinCarNotifications.INPUT, reply) })
  }
  val service = Robolectric.buildService(MenshinCarActionService::class.java, intent).create().startCommand(0, 1).get()
  waitFor { shadowOf(service).isStoppedBySelf }
}

/** The device's network, validated by Android or not. */
fun validatedNetwork(context: Context, validated: Boolean) {
  val manager = context.getSystemService(ConnectivityManager::class.java)!!
  val capabilities = ShadowNetworkCapabilities.newInstance()
  shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
  if (validated) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
  shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
}

/** A parked, unlocked phone on a validated network, with work run by the test. */
class CarFixture {
  val context: Context = RuntimeEnvironment.getApplication()
  val backend = startBackend()

  init {
    AndroidKeyStoreStandIn.install()
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
    WorkManagerTestInitHelper.initializeTestWorkManager(
      context,
      Configuration.Builder().setMinimumLoggingLevel(Log.ERROR).setExecutor(SynchronousExecutor()).build(),
    )
    network(true)
    MentionListeningSession.foreground = true
  }

  fun network(validated: Boolean) = validatedNetwork(context, validated)

  fun session(channel: String = "menshin") = JSONObject(backend.newSession(channel))

  fun enable(channel: String = "menshin"): JSONObject {
    val session = session(channel)
    MenshinCarMessaging.configure(context, session)
    return session
  }

  /** Meets the constraints of queued one-time car work, as a connected network would. */
  fun runQueuedWork() {
    WorkManager.getInstance(context).getWorkInfosByTag("menshin-car-scoped").get()
      .filter { it.state == WorkInfo.State.ENQUEUED && it.periodicityInfo == null }
      .forEach { WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(it.id) }
  }

  val state get() = MenshinCarStore(context).snapshot()

  fun close() {
    MenshinCarMessaging.disableLocal(context)
    MenshinCarStore(context).clearData()
    backend.stop()
    MentionListeningSession.foreground = false
  }
}
