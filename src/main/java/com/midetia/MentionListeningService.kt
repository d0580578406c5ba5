/*
 * Runs a microphone-type foreground service for one listening session, while
 * MentionListeningSession holds the session state and decides when the session starts and ends. A
 * START intent carries the request id from MentionListeningSession.begin and is checked against
 * the pending request. The service then either declines it or enters the foreground with a
 * notification whose Stop action sends STOP back here. Once in the foreground it takes transient,
 * duckable audio focus and reports started. A focus loss, STOP, task removal or destruction all go
 * through MentionListeningSession.end or destroyed, and focusGeneration is shared by request,
 * listener and release so that stale focus callbacks are ignored.
 */
package com.midetia

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat

class MentionListeningService : Service() {
    companion object {
        const val START = "com.midetia.LISTEN_START"
        const val STOP = "com.midetia.LISTEN_STOP"
        const val CHANNEL = "mention-listening"
        const val NOTIFICATION_ID = 4701
    }

    /**
     * Focus-change callbacks are posted here so they read focusGeneration and the session state on
     * the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private val audio by lazy { getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    /**
     * focus holds the API 26+ request and legacyFocus holds the pre-26 listener; only the branch
     * for the running SDK sets one, and only after focus was granted, so releaseSessionFocus
     * abandons exactly what is held.
     */
    private var focus: AudioFocusRequest? = null
    private var legacyFocus: AudioManager.OnAudioFocusChangeListener? = null
    /**
     * Bumped on every request and every release. Each listener captures the value at its request,
     * so a loss that arrives after a release (captured 3, now 4) is dropped.
     */
    private var focusGeneration = 0
    /**
     * Request id of the START that was accepted, and -1 until one is; destroyed compares it with
     * the current generation so an old instance cannot end a newer session.
     */
    private var sessionRequestId = -1

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Returns early while focus is already held, so resumeFocus can call it repeatedly. A denied
     * request ends the session with reason audio_focus, and a grant stores the handle for
     * releaseSessionFocus.
     */
    fun requestSessionFocus() {
        if (focus != null || legacyFocus != null) return
        val generation = ++focusGeneration
        val listener = AudioManager.OnAudioFocusChangeListener { change ->
            if (change == AudioManager.AUDIOFOCUS_LOSS || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                main.post {
                    // Ignore losses reported for a focus request that has since been released.
                    if (generation == focusGeneration && MentionListeningSession.active) {
                        MentionListeningSession.end(this, "audio_focus")
                    }
                }
            }
        }
        val granted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val request =
                AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).setAudioAttributes(
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANT)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(),
                ).setOnAudioFocusChangeListener(listener, main).build()
            val value = audio.requestAudioFocus(request)
            if (value == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                focus = request
            }
            value
        } else {
            @Suppress("DEPRECATION") val value = audio.requestAudioFocus(
                listener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
            )
            if (value == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                legacyFocus = listener
            }
            value
        }
        // Denial ends the session whether this was called on start or from resumeFocus.
        if (granted != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            MentionListeningSession.end(this, "audio_focus")
        }
    }

    fun releaseSessionFocus() {
        // Incrementing before abandoning invalidates any loss callback already posted to main, so
        // releasing focus by itself never ends the session.
        focusGeneration++
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focus?.let(audio::abandonAudioFocusRequest)
        } else {
            @Suppress("DEPRECATION") // Required below API 26.
            legacyFocus?.let(audio::abandonAudioFocus)
        }
        // Both are cleared so the next requestSessionFocus is not skipped by its early return.
        focus = null
        legacyFocus = null
    }

    /**
     * A start sent with startForegroundService must enter the foreground even when it is declined,
     * so the notification is posted and removed again before end stops this service.
     */
    private fun declineInForeground() {
        val notifications = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notifications.createNotificationChannel(NotificationChannel(CHANNEL, "Menshin listening", NotificationManager.IMPORTANCE_LOW))
        }
        startForeground(NOTIFICATION_ID, NotificationCompat.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_listening).setContentTitle("Menshin listening is off").build())
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // STOP comes from the notification's Stop action. end also calls stopService, and stopSelf
        // still stops the service when no session existed.
        if (intent?.action == STOP) {
            MentionListeningSession.end(this, "notification_stop")
            stopSelf()
            return START_NOT_STICKY
        }
        // A START is accepted only when a request is pending and its requestId equals the
        // session's current generation. Example: begin sent id 3, then end bumped generation to 4,
        // so id 3 is rejected and falls through to the final check.
        if (intent != null && intent.action == START && MentionListeningSession.isRequested(
                intent.getIntExtra(
                    "requestId",
                    -1,
                ),
            )
        ) {
            sessionRequestId = intent.getIntExtra("requestId", -1)
            // While the car host is connected the start is declined; declineInForeground runs
            // first because the intent may have come from startForegroundService.
            if (MenshinCarHostState.connected) {
                declineInForeground()
                MentionListeningSession.end(this, "audio_focus")
                stopSelf()
                return START_NOT_STICKY
            }
            // The app must still be in the foreground and unlocked when the service starts, not
            // only when begin ran; the reason passed to end reports which check failed.
            if (!MentionListeningSession.foreground ||
                !MentionListeningSession.unlocked(this)
            ) {
                declineInForeground()
                MentionListeningSession.end(
                    this,
                    if (MentionListeningSession.unlocked(this)) "background" else "device_locked",
                )
                stopSelf()
                return START_NOT_STICKY
            }
            // Any exception in this block, including the two explicit throws and startForeground,
            // ends the session as session_terminated.
            try {
                val notifications =
                    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                if (!notifications.areNotificationsEnabled()) {
                    throw IllegalStateException("Menshin notifications are disabled.")
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notifications.createNotificationChannel(
                        NotificationChannel(
                            CHANNEL,
                            "Menshin listening",
                            NotificationManager.IMPORTANCE_LOW,
                        ).apply { description = "Shows an explicitly enabled listening session and its Stop control." },
                    )
                }
                // A channel set to IMPORTANCE_NONE would hide the Stop control, so the session is
                // refused.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (notifications.getNotificationChannel(CHANNEL)?.importance ==
                        NotificationManager.IMPORTANCE_NONE
                    ) {
                        throw IllegalStateException("The listening notification channel is disabled.")
                    }
                }
                // Request codes 1 and 2 keep the two PendingIntents distinct; FLAG_UPDATE_CURRENT
                // refreshes an existing one instead of creating another.
                val stopIntent = PendingIntent.getService(
                    this,
                    1,
                    Intent(this, MentionListeningService::class.java).setAction(STOP),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
                val openIntent = PendingIntent.getActivity(
                    this,
                    2,
                    Intent(this, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
                val notification = NotificationCompat.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_listening)
                    .setContentTitle("Menshin listening is enabled")
                    .setContentText("Listening works while Menshin is open. Tap Stop to disable.")
                    .setContentIntent(openIntent).setOngoing(true).setOnlyAlertOnce(true)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    .addAction(0, "Stop", stopIntent).build()
                // The microphone foreground type is passed from API 30 on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
                } else {
                    @Suppress("DEPRECATION") // Required below Android 11.
                    startForeground(NOTIFICATION_ID, notification)
                }
                // Focus is requested before started is called. A denial runs end, which clears
                // requested, so started is skipped and the session never becomes active.
                requestSessionFocus()
                if (MentionListeningSession.requested) {
                    MentionListeningSession.started(this)
                }
            } catch (_: Exception) {
                MentionListeningSession.end(this, "session_terminated")
                stopSelf()
            }
            return START_NOT_STICKY
        }
        // Nothing is starting or running, so this service has no work to do.
        if (!MentionListeningSession.active && !MentionListeningSession.requested) {
            stopSelf()
        }
        return START_NOT_STICKY
    }

    /**
     * Removing the app's task ends the session and stops the service.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        MentionListeningSession.end(this, "session_terminated")
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // Focus is released even if the session has moved on. destroyed ends the session only if
        // sessionRequestId still matches the current generation.
        releaseSessionFocus()
        MentionListeningSession.destroyed(this, sessionRequestId)
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }
}
