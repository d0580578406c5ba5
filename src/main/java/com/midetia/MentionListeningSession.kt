/*
 * Holds the process-wide state of a single listening session and drives MentionListeningService
 * through START and STOP intents. begin checks the foreground, unlock, car host, permission and
 * notification preconditions, marks the session requested under a new generation, starts the
 * service and waits up to five seconds for started. end resets all state, bumps generation and
 * notifies the callbacks. generation ties each service start, timeout and destroy to one request
 * so stale events are ignored, and a separate token guards a pending permission dialog with a
 * one-minute timeout.
 */
package com.midetia

import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.util.UUID

object MentionListeningSession {
    /**
     * active is true after started; requested is true between begin and started or end; end clears
     * both.
     */
    var active = false
        private set
    var requested = false
        private set
    /**
     * Volatile so a write is seen by readers on other threads; begin, beginPermissionRequest,
     * resumeFocus and the service all require it to be true.
     */
    @Volatile
    var foreground = false
    private var service: MentionListeningService? = null
    private var startResult: ((String?) -> Unit)? = null
    /**
     * Increased by begin and by end; a request id stays valid only while it equals generation.
     */
    private var generation = 0
    private var permissionToken: String? = null

    val permissionPending: Boolean get() = permissionToken != null

    var onChanged: ((Boolean, String) -> Unit)? = null
    var onInterrupted: ((String) -> Unit)? = null
    var onStopWakeMicrophone: (() -> Unit)? = null

    /**
     * Example: begin at generation 2 sends id 3; until end runs, isRequested(3) is true and any
     * other id is false.
     */
    fun isRequested(id: Int): Boolean = requested && id == generation

    fun unlocked(context: Context): Boolean =
        !(context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked

    /**
     * Exceptions from the callback are swallowed so that end still reaches stopService.
     */
    fun stopWakeMicrophone() {
        try {
            onStopWakeMicrophone?.invoke()
        } catch (_: Exception) {
        }
    }

    /**
     * Returns a fresh token that marks a permission dialog as pending, which blocks begin. After
     * 60 seconds a still-current token is cleared, and if the app is no longer in the foreground
     * the session is ended as background or device_locked.
     */
    fun beginPermissionRequest(context: Context): String {
        if (!foreground || !unlocked(context)) throw IllegalStateException("Open and unlock Menshin before requesting permission.")
        if (active || requested || permissionPending) throw IllegalStateException("Finish the current listening or permission request first.")
        val token = UUID.randomUUID().toString()
        permissionToken = token
        Handler(Looper.getMainLooper()).postDelayed({
            if (token == permissionToken) {
                permissionToken = null
                if (!foreground) end(context, if (unlocked(context)) "background" else "device_locked")
            }
        }, 60_000)
        return token
    }

    /**
     * A token that is no longer current is ignored, so it cannot clear a newer request.
     */
    fun endPermissionRequest(token: String) {
        if (token == permissionToken) permissionToken = null
    }

    /**
     * Every precondition throws before any state changes. If a session is already active, result
     * receives null at once.
     */
    fun begin(context: Context, result: (String?) -> Unit) {
        if (!foreground || !unlocked(context)) throw IllegalStateException("Open and unlock Menshin before enabling listening.")
        if (MenshinCarHostState.connected) throw IllegalStateException("Phone listening is paused while the car test host is connected.")
        if (permissionPending) throw IllegalStateException("Finish the permission dialog before enabling listening.")
        if (context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            throw IllegalStateException("Microphone permission is required.")
        }
        val notifications =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (!notifications.areNotificationsEnabled()) {
            throw IllegalStateException("Enable Menshin notifications to show the listening session Stop control, or use manual activation.")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notifications.getNotificationChannel(MentionListeningService.CHANNEL)?.importance == NotificationManager.IMPORTANCE_NONE) {
                throw IllegalStateException("Enable the Menshin listening notification channel, or use manual activation.")
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            throw IllegalStateException("Notification permission is required for the listening Stop control.")
        }
        if (active) return result(null)
        if (requested) throw IllegalStateException("Listening is already starting.")
        requested = true
        startResult = result
        // Example: generation 5 gives request 6. The 5-second timeout ends the session only if
        // request 6 is still pending and the session is not active.
        val requestId = generation + 1
        generation = requestId
        try {
            val intent = Intent(context, MentionListeningService::class.java)
                .setAction(MentionListeningService.START)
                .putExtra("requestId", requestId)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(
                intent,
            ) else context.startService(intent)
            Handler(Looper.getMainLooper()).postDelayed({
                if (isRequested(requestId) && !active) end(context, "session_terminated")
            }, 5_000)
        } catch (error: Exception) {
            requested = false
            startResult = null
            throw error
        }
    }

    /**
     * Called by the service once it is in the foreground and holds focus; a null result tells the
     * waiting begin caller that the session started.
     */
    fun started(value: MentionListeningService) {
        service = value
        active = true
        requested = false
        val waiting = startResult
        startResult = null
        onChanged?.invoke(true, "enabled")
        waiting?.invoke(null)
    }

    /**
     * Releases focus without ending the session. resumeFocus takes it back only while the session
     * is active, the app is in the foreground and the device is unlocked.
     */
    fun suspendFocus() {
        service?.releaseSessionFocus()
    }

    fun resumeFocus() {
        service?.let {
            if (active && foreground && unlocked(it)) it.requestSessionFocus()
        }
    }

    /**
     * State is reset before any callback runs, so callbacks see an ended session, and the bumped
     * generation invalidates pending timeouts and the current service's destroyed call. A waiting
     * begin result receives an error message. onChanged fires only if a session was active or
     * starting, while onInterrupted fires whenever interrupt is true.
     */
    fun end(context: Context, reason: String, interrupt: Boolean = true) {
        val wasActive = active || requested
        active = false; requested = false; generation++; permissionToken = null; service?.releaseSessionFocus(); service =
            null
        val waiting = startResult; startResult = null
        waiting?.invoke("Listening stopped before the session was ready.")
        stopWakeMicrophone()
        if (interrupt) onInterrupted?.invoke(reason)
        if (wasActive) onChanged?.invoke(false, reason)
        context.stopService(Intent(context, MentionListeningService::class.java))
    }

    /**
     * Ends the session only when the destroyed service belongs to the current request.
     */
    fun destroyed(context: Context, requestId: Int) {
        if ((active || requested) && requestId == generation) end(context, "session_terminated")
    }
}
