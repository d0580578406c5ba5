/*
 * Obtains a Firebase Cloud Messaging token and a stable per-install device ID for an active car
 * session. initializeIfConfigured sets up the default FirebaseApp with auto-init off, deviceId
 * reads or creates an ASCII UUID in no-backup storage, and token checks the listening session and
 * car store before and after the asynchronous fetch. Errors are caught and reported through the
 * failure callback.
 */
package com.midetia

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject

object MenshinCarPush {
    fun configured() = FIREBASE_PROJECT_ID.isNotEmpty()
    /**
     * Serializes deviceId so two callers cannot both create an identity.
     */
    private val guard = Any()
    var onTokenChanged: (() -> Unit)? = null

    fun initializeIfConfigured(context: Context): Boolean {
        if (!configured()) return false
        return try {
            val options = FirebaseOptions.Builder()
                .setApplicationId(FIREBASE_APP_ID)
                .setProjectId(FIREBASE_PROJECT_ID)
                .setGcmSenderId(FIREBASE_GCM_SENDER_ID)
                .setApiKey(FIREBASE_API_KEY)
                .build()
            // Skipped when the default app exists, so repeated calls do not fail.
            if (FirebaseApp.getApps(context).none { it.name == FirebaseApp.DEFAULT_APP_NAME }) FirebaseApp.initializeApp(context, options)
            // Auto-init off means a token is produced only when token() asks for one.
            FirebaseMessaging.getInstance().isAutoInitEnabled = false
            true
        } catch (_: Exception) { false }
    }

    private fun deviceId(context: Context): String = synchronized(guard) {
        val file = java.io.File(context.noBackupFilesDir, "menshin-push-device-id")
        val atomic = android.util.AtomicFile(file)
        // AtomicFile restores from the .bak file when present, so either file counts as stored.
        if (file.exists() || java.io.File("${file.absolutePath}.bak").exists()) {
            // A stored identity is a short ASCII UUID; anything larger is rejected.
            check(file.length() <= 64 && java.io.File("${file.absolutePath}.bak").length() <= 64)
            return@synchronized MenshinCarPolicy.attempt(atomic.readFully().toString(Charsets.US_ASCII))
        }
        // A failed check throws, and token() turns that into failure().
        check(context.noBackupFilesDir.isDirectory || context.noBackupFilesDir.mkdirs())
        val next = java.util.UUID.randomUUID().toString()
        val output = atomic.startWrite()
        try {
            output.write(next.toByteArray(Charsets.US_ASCII)); atomic.finishWrite(output)
        }
        catch (error: Exception) { atomic.failWrite(output); throw error }
        next
    }

    fun token(context: Context, success: (JSONObject) -> Unit, failure: () -> Unit) {
        // Without Firebase setup, this is reported as success with configured false.
        if (!configured()) return success(JSONObject().put("configured", false))
        try {
            check(MentionListeningSession.foreground && MentionListeningSession.unlocked(context))
            val store = MenshinCarStore(context)
            val session = store.snapshot().optJSONObject("session")
            check(store.active(session))
            check(initializeIfConfigured(context))
            val device = deviceId(context)
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                try {
                    val live = store.snapshot().optJSONObject("session")
                    // State may change while the token is fetched, so every check is repeated, and
                    // the session ID must equal the one captured earlier.
                    if (
                        !task.isSuccessful ||
                        !MentionListeningSession.foreground ||
                        !MentionListeningSession.unlocked(context) ||
                        !store.active(live) ||
                        live!!.getString("sessionId") != session!!.getString("sessionId")
                    ) throw IllegalStateException()
                    success(
                        JSONObject().put("configured", true).put("provider", "fcm")
                            .put("token", task.result).put("deviceId", device)
                    )
                } catch (_: Exception) { failure() }
            }
        } catch (_: Exception) { failure() }
    }
}
