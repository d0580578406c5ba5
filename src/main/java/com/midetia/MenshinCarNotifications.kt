/*
 * Builds and removes car-oriented messaging notifications for a Menshin session, one per
 * conversation. post merges a conversation's messages with business replies through history,
 * renders them as a MessagingStyle, and attaches reply and mark-read actions whose PendingIntents
 * target MenshinCarActionService through a URI carrying the action id. Notifications share one
 * numeric ID and are told apart by a tag built from session and conversation IDs, which cancel,
 * cancelAllCar and the empty case in post rely on. channel registers the high-importance channel
 * that post uses on Android O and later.
 */
package com.midetia

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import org.json.JSONArray
import org.json.JSONObject

object MenshinCarNotifications {
    const val CHANNEL = "menshin-car-business-messages"
    /**
     * REPLY and READ are the service Intent actions, and INPUT is the RemoteInput key the reply
     * text is stored under.
     */
    const val REPLY = "com.midetia.car.REPLY"
    const val READ = "com.midetia.car.READ"
    const val INPUT = "menshin_car_reply"
    /**
     * Every car notification uses this ID, so the tag alone decides which one is replaced or
     * cancelled.
     */
    private const val ID = 7200

    fun channel(context: Context) {
        // Channels exist only from Android O; creating an existing channel again leaves the
        // importance the user chose.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "Menshin car messages", NotificationManager.IMPORTANCE_HIGH)
                .apply { description = "Verified incoming messages for an explicitly enabled Menshin car session." })
    }

    /**
     * All three must hold: the runtime permission on Android 13 and later, app-level notifications
     * enabled, and a channel not set to none. A channel that was never created gives null
     * importance, which passes.
     */
    fun permitted(context: Context) =
        (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) &&
            NotificationManagerCompat.from(context).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotificationChannel(CHANNEL)?.importance != NotificationManager.IMPORTANCE_NONE)

    private fun actionIntent(context: Context, id: String, action: String) =
        Intent(context, MenshinCarActionService::class.java).setAction(action)
            .setData(Uri.Builder().scheme("menshin-car").authority("action").appendPath(id).build())

    // Reply intents must stay mutable so the system can attach the remote input.
    private fun pending(context: Context, id: String, action: String, cancel: Boolean = false): PendingIntent? {
        // With cancel set, FLAG_NO_CREATE returns the existing intent or null, so cancelling never
        // creates one.
        val base = if (cancel) PendingIntent.FLAG_NO_CREATE else PendingIntent.FLAG_UPDATE_CURRENT
        // Below Android S, a flag of 0 leaves the reply intent mutable by default.
        val mutable = if (action == REPLY && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE
        else if (action == REPLY) 0 else PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getService(context, 0, actionIntent(context, id, action), base or mutable)
    }

    /**
     * Only entries typed reply or read are cancelled; other types, non-object entries and a null
     * map do nothing.
     */
    fun cancelActions(context: Context, actions: JSONObject?) {
        actions?.keys()?.asSequence()?.toList()?.forEach { id ->
            val type = actions.optJSONObject(id)?.optString("type")
            if (type == "reply" || type == "read") {
                pending(context, id, if (type == "reply") REPLY else READ, true)?.cancel()
            }
        }
    }

    private fun tag(sessionId: String, conversationId: String) = "menshin-car:$sessionId:$conversationId"

    /**
     * A null array gives zero iterations; each conversation's id rebuilds the tag used when
     * posting.
     */
    fun cancel(context: Context, sessionId: String, conversations: JSONArray?) {
        for (i in 0 until (conversations?.length() ?: 0))
            conversations?.optJSONObject(i)?.optString("id")?.let {
                NotificationManagerCompat.from(context).cancel(tag(sessionId, it), ID)
            }
    }

    /**
     * Matches the prefix tag() produces, so notifications from every session are cleared,
     * including conversations no longer listed.
     */
    fun cancelAllCar(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.activeNotifications
            .filter { it.tag?.startsWith("menshin-car:") == true }
            .forEach { manager.cancel(it.tag, it.id) }
    }

    /**
     * For business conversations, each reply with an allowed status becomes an outgoing read
     * message; for example, a reply with attemptId a1, status sent and createdAt 500 becomes
     * message reply_a1 at 500, while a failed reply is dropped. Missing required fields make
     * getString or getLong throw JSONException.
     */
    fun history(conversation: JSONObject): List<JSONObject> {
        val messages = conversation.getJSONArray("messages")
        val result = (0 until messages.length()).map { messages.getJSONObject(it) }.toMutableList()
        if (conversation.getString("channel") == "business") {
            val replies = conversation.optJSONArray("replies") ?: JSONArray()
            for (i in 0 until replies.length()) replies.getJSONObject(i).let {
                if (it.getString("status") in setOf("accepted", "sent", "delivered", "read", "played"))
                    result.add(
                        JSONObject().put("id", "reply_${it.getString("attemptId")}").put("kind", "text")
                            .put("direction", "outgoing").put("status", it.getString("status"))
                            .put("text", it.getString("text"))
                            .put("receivedAt", it.getLong("createdAt"))
                            .put("read", true)
                    )
            }
        }
        // Also drops outgoing entries from messages whose status is not allowed; entries without a
        // direction count as incoming. The result is sorted oldest first.
        return result
            .filter { it.optString("direction", "incoming") != "outgoing" || it.optString("status") in setOf("accepted", "sent", "delivered", "read", "played") }
            .sortedBy { it.getLong("receivedAt") }
    }

    fun post(context: Context, session: JSONObject, conversation: JSONObject, replyAction: String?, readAction: String) {
        // Returns silently when the notification could not be shown.
        if (!permitted(context)) return
        val all = history(conversation)

        // Only unread incoming messages decide whether a notification exists and its time; the
        // full history still supplies context.
        val messages = all.filter { !it.getBoolean("read") && it.optString("direction", "incoming") == "incoming" }
        val sessionId = session.getString("sessionId")
        val conversationId = conversation.getString("id")
        val tag = tag(sessionId, conversationId)
        // With nothing unread, any existing notification for this conversation is removed.
        if (messages.isEmpty()) {
            NotificationManagerCompat.from(context).cancel(tag, ID)
            return
        }
        // The session user is the MessagingStyle user and the sender shown for outgoing messages.
        val owner = Person.Builder().setName(session.getString("displayName")).setKey(session.getString("userId")).build()
        // The recipientPhone is read only when the conversation has no recipientId.
        val peer = Person.Builder().setName(conversation.getString("recipientName")).setKey(if (conversation.has("recipientId")) conversation.getString("recipientId") else conversation.getString("recipientPhone")).build()
        // Any channel value other than menshin is labelled WhatsApp Business.
        val channelName = if (session.getString("channel") == "menshin") "Menshin" else "WhatsApp Business"
        val style = NotificationCompat.MessagingStyle(owner)
            .setConversationTitle("${conversation.getString("recipientName")} · $channelName ${session.getString("sender")}")
            .setGroupConversation(false)
        // Audio messages get fixed text, so their text field is never read.
        all.forEach { message ->
            val outgoing = message.optString("direction", "incoming") == "outgoing"
            if (!outgoing || message.optString("status") in setOf("accepted", "sent", "delivered", "read", "played"))
                style.addMessage(
                    if (message.optString("kind", "text") == "audio")
                        "Voice note (audio). Playback is available in Menshin when parked."
                    else message.getString("text"),
                    message.getLong("receivedAt"),
                    if (outgoing) owner else peer,
                )
        }
        // setWhen takes the newest unread message because history sorts ascending. The timeout is
        // expiresAt minus now, floored at 1 ms: 60000 ms ahead gives one minute, and an already
        // passed expiry gives 1 ms, so the notification disappears almost at once.
        val builder = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_car_message)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setOnlyAlertOnce(true)
            .setAutoCancel(false)
            .setStyle(style)
            .setContentTitle(conversation.getString("recipientName"))
            .setSubText("$channelName ${session.getString("sender")}")
            .setWhen(messages.last().getLong("receivedAt"))
            .setTimeoutAfter((session.getLong("expiresAt") - System.currentTimeMillis()).coerceAtLeast(1))
        // The reply action is added only when a reply action id is given, and it opens no UI.
        if (replyAction != null) builder.addAction(
            NotificationCompat.Action.Builder(
                R.drawable.ic_car_message,
                "Reply from ${session.getString("sender")}", pending(context, replyAction, REPLY)
            )
                .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
                .setShowsUserInterface(false).setAllowGeneratedReplies(false)
                .addRemoteInput(RemoteInput.Builder(INPUT).setLabel("Your reply").build()).build()
        )
        // Hidden from the visible action buttons, but still exposed through its mark-as-read
        // semantic action.
        builder.addInvisibleAction(
            NotificationCompat.Action.Builder(
                R.drawable.ic_car_message,
                "Mark read in Menshin",
                pending(context, readAction, READ)
            )
                .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
                .setShowsUserInterface(false).build()
        )
        // notify can throw SecurityException if permission is revoked after permitted(); the post
        // is then dropped.
        try {
            NotificationManagerCompat.from(context).notify(tag, ID, builder.build())
        } catch (_: SecurityException) {}
    }
}
