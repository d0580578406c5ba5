/*
 * Runs a phone-side car messaging session against a backend: it validates and stores a scoped
 * session, fetches and checks the inbox, posts notifications with bound read and reply actions,
 * and carries those actions through WorkManager into HTTP calls. All persistent state lives in
 * MenshinCarStore snapshots and transactions. The in-memory generation counter and the set of open
 * connections let disableLocal cut off in-flight work, because most steps recheck the generation
 * through ensureCurrent or request. configure must succeed first; sync then runs the inbox check,
 * and queueAction or queueConversation record a choice that action later performs. Reply attempts
 * live in a journal, and action only submits an attempt whose status is queued, marking it
 * submitting first.
 */
package com.midetia

import android.content.Context
import android.os.SystemClock
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

/**
 * Process-wide singleton, so generation, approvalProcess, connections and executor are shared by
 * every caller in the process.
 */
object MenshinCarMessaging {
  /**
   * Unique periodic work name; configure enqueues it with UPDATE and disableLocal cancels it.
   */
  const val WORK = "menshin-car-inbox"
  /**
   * Unique name for the one-off inbox checks queued by queueMetadataSync.
   */
  const val PUSH_WORK = "menshin-car-push-inbox"
  /**
   * Tag on every request enqueued here, so disableLocal can cancel all of them at once, including
   * per-action work.
   */
  private const val WORK_TAG = "menshin-car-scoped"
  /**
   * Approval window for a connected reply: queueAction sets both deadlines 15 seconds ahead,
   * capped by session expiry, and action fails the attempt once either deadline passes.
   */
  private const val APPROVAL_MS = 15_000L
  /**
   * Upper bound on response body bytes, 2 * 1024 * 1024; request throws once the collected size
   * would go past it.
   */
  private const val MAX_RESPONSE = 2_097_152
  /**
   * Single thread, so revoke calls handed off by configure and status run one at a time and off
   * the caller's thread.
   */
  val executor: ExecutorService = Executors.newSingleThreadExecutor()
  // Bumped when the session is disabled so that work started for an older session is rejected.
  private val generation = AtomicLong()
  // Identifies this process; queued replies approved by another process are never submitted.
  private val approvalProcess = UUID.randomUUID().toString()
  /**
   * Connections currently inside request; disableLocal disconnects each one so a blocked read or
   * write fails promptly.
   */
  private val connections = ConcurrentHashMap.newKeySet<HttpURLConnection>()

  /**
   * Performs one authenticated JSON call against the session's baseUrl and returns the parsed
   * body. When expected is given, the generation is rechecked before setup, before the body is
   * sent and before the status is read, so a disable in between aborts with IllegalStateException.
   * beforeBody runs twice, once before the output stream opens and once inside it. onBodyDispatch
   * fires just before the bytes are written. action uses these hooks to refuse a late reply and to
   * learn that the body may have gone out. Non-2xx statuses become ApiError.
   */
  private fun request(
    session: JSONObject,
    path: String,
    method: String = "GET",
    body: JSONObject? = null,
    expected: Long? = null,
    beforeBody: (() -> Unit)? = null,
    onBodyDispatch: (() -> Unit)? = null,
  ): JSONObject {
    // Registered before the try block, so finally always removes and disconnects the connection,
    // even when the first generation check fails.
    val connection =
        (URL(session.getString("baseUrl") + path).openConnection() as HttpURLConnection)
            .also(connections::add)
    try {
      check(expected == null || expected == generation.get())
      connection.requestMethod = method
      // With redirects off, a 3xx response comes back as the status and is rejected as ApiError
      // below, so the bearer header is only sent to the URL built from baseUrl.
      connection.instanceFollowRedirects = false
      connection.connectTimeout = 10_000
      connection.readTimeout = 10_000
      connection.setRequestProperty("Authorization", "Bearer ${session.getString("token")}")
      connection.setRequestProperty("Accept", "application/json")
      connection.setRequestProperty("Cache-Control", "no-store")
      if (body != null) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        // The length is fixed to the UTF-8 byte count, so the body streams out with an exact
        // Content-Length instead of being buffered by the connection.
        connection.setFixedLengthStreamingMode(bytes.size)
        check(expected == null || expected == generation.get())
        beforeBody?.invoke()
        connection.outputStream.use { output ->
          beforeBody?.invoke()
          onBodyDispatch?.invoke()
          output.write(bytes)
        }
      }
      // Last chance to abandon before responseCode, which sends a pending GET or DELETE, or
      // finishes a POST, and then waits for the reply.
      check(expected == null || expected == generation.get())
      val status = connection.responseCode
      // Any status outside 200..299, redirects included, becomes ApiError with that status; sync
      // treats 401 and 403 as grounds to disable the session.
      if (status !in 200..299) throw ApiError(status)
      // No Content gives callers an empty object rather than a parse failure.
      if (status == 204) return JSONObject()
      val collected = ByteArrayOutputStream()
      connection.inputStream.use { input ->
        val buffer = ByteArray(8192)
        while (true) {
          val read = input.read(buffer)
          if (read < 0) break
          // The cap is checked before each write. For example, with 2,095,000 bytes collected and
          // a further 8,192 read, the total of 2,103,192 exceeds 2,097,152, so check throws and
          // the connection is closed in finally.
          check(collected.size() + read <= MAX_RESPONSE)
          collected.write(buffer, 0, read)
        }
      }
      // A body that is not a JSON object, such as an array or plain text, makes the constructor
      // throw JSONException.
      return JSONObject(collected.toString("UTF-8"))
    } finally {
      connections.remove(connection)
      connection.disconnect()
    }
  }

  /**
   * Returns the stored session only while the store reports it active. Otherwise it tears the
   * session down with disableLocal and throws, so every caller starts from a live session.
   */
  private fun session(context: Context): JSONObject {
    val store = MenshinCarStore(context)
    val session = store.snapshot().optJSONObject("session")
    if (!store.active(session)) {
      disableLocal(context)
      error("Car messaging is off or expired. Enable a fresh session while parked.")
    }
    return session!!
  }

  /**
   * Throws unless no disable has happened since expected was read and the store still reports the
   * given session active. It is called before side effects and inside transactions, so work
   * started for an old session cannot write state or post notifications.
   */
  private fun ensureCurrent(context: Context, value: JSONObject?, expected: Long) {
    check(expected == generation.get() && MenshinCarStore(context).active(value)) {
      "Car session stopped or expired."
    }
  }

  /**
   * Checks a server inbox against the session and returns the same object unchanged. Any mismatch
   * throws, so callers never store or show a partly checked inbox. Identity fields and expiresAt
   * must equal the session's. Counts are capped at 50 conversations per inbox and 50 messages or
   * replies per conversation, and ids must be unique within their list.
   */
  private fun validatedInbox(value: JSONObject, session: JSONObject): JSONObject {
    for (key in listOf("sessionId", "senderId", "sender", "userId", "channel")) {
      check(value.getString(key) == session.getString(key)) {
        "The car inbox account changed. Enable it again while parked."
      }
    }
    // Expiry must match the session exactly; a server-side extension or shortening is rejected
    // rather than adopted.
    check(value.getLong("expiresAt") == session.getLong("expiresAt"))
    val conversations = value.getJSONArray("conversations")
    check(conversations.length() <= 50)
    val conversationIds = mutableSetOf<String>()
    for (index in 0 until conversations.length()) {
      val item = conversations.getJSONObject(index)
      // Set.add returns false for a repeat, so a duplicate conversation id fails the check.
      check(conversationIds.add(MenshinCarPolicy.identifier(item.getString("id"))))
      check(item.getString("channel") == session.getString("channel"))
      if (session.getString("channel") == "menshin")
          // recipientId is required and checked only on the menshin channel; the returned value is
          // discarded.
          MenshinCarPolicy.identifier(item.getString("recipientId"))
      MenshinCarPolicy.number(item.getString("recipientPhone"))
      val recipientName = item.getString("recipientName")
      // The name must be non-blank, at most 160 characters, and contain no character below space;
      // a name containing a newline, for example, fails.
      check(recipientName.isNotBlank() && recipientName.length <= 160 && recipientName.all { it >= ' ' })
      // Read only to require presence: getBoolean throws when eligible is missing or cannot be
      // read as a boolean.
      item.getBoolean("eligible")
      val unread = item.getInt("unreadCount")
      // Unread counts outside 0..1000, negative ones included, reject the whole inbox.
      check(unread in 0..1000)
      val messages = item.getJSONArray("messages")
      check(messages.length() <= 50)
      val messageIds = mutableSetOf<String>()
      for (messageIndex in 0 until messages.length()) {
        val message = messages.getJSONObject(messageIndex)
        check(messageIds.add(MenshinCarPolicy.identifier(message.getString("id"))))
        // A missing kind defaults to text; any kind other than text or audio is rejected.
        val media = message.optString("kind", "text")
        check(media == "text" || media == "audio")
        if (session.getString("channel") == "menshin") {
          val direction = message.getString("direction")
          check(direction == "incoming" || direction == "outgoing")
          val self = session.getString("userId")
          val peer = item.getString("recipientId")
          // In a conversation with recipientId P and session userId U, an incoming message must
          // have senderId P and recipientId U, and an outgoing one must have senderId U and
          // recipientId P.
          check(
              message.getString("senderId") ==
                  if (direction == "incoming") peer else self,
          )
          check(
              message.getString("recipientId") ==
                  if (direction == "incoming") self else peer,
          )
          MenshinCarPolicy.outcome(message.getString("status"))
        }
        // Message text goes through the same MenshinCarPolicy.reply check that action applies to
        // reply text. Audio needs an attachment with an id, the audio/ogg mime type and a size
        // from 1 to 16,000,000 bytes.
        if (media == "text") MenshinCarPolicy.reply(message.getString("text"))
        else {
          val attachment = message.getJSONObject("attachment")
          MenshinCarPolicy.identifier(attachment.getString("id"))
          check(attachment.getString("mime") == "audio/ogg")
          val size = attachment.getLong("size")
          check(size in 1..16_000_000)
        }
        // receivedAt must be positive, and read must be readable as a boolean.
        check(message.getLong("receivedAt") > 0)
        message.getBoolean("read")
      }
      // Reply history is checked only for business conversations; a missing array counts as empty.
      if (session.getString("channel") == "business") {
        val replies = item.optJSONArray("replies") ?: JSONArray()
        check(replies.length() <= 50)
        for (replyIndex in 0 until replies.length()) {
          val reply = replies.getJSONObject(replyIndex)
          MenshinCarPolicy.attempt(reply.getString("attemptId"))
          MenshinCarPolicy.reply(reply.getString("text"))
          MenshinCarPolicy.outcome(reply.getString("status"))
          check(reply.getLong("createdAt") > 0)
        }
      }
    }
    return value
  }

  /**
   * Activates a new car session from input while Menshin is in front and unlocked. It validates
   * every field, fetches and validates the inbox, stores the session and inbox, schedules the
   * periodic check and posts notifications. The generation captured as activation makes the
   * sequence abort if anything disables car messaging meanwhile. The foreground and generation
   * checks are repeated after the network fetch.
   */
  fun configure(context: Context, input: JSONObject): JSONObject {
    check(MentionListeningSession.foreground && MentionListeningSession.unlocked(context)) {
      "Open and unlock Menshin to enable car messaging while parked."
    }
    MenshinCarNotifications.channel(context)
    check(MenshinCarNotifications.permitted(context)) {
      "Allow Menshin notifications before enabling car messaging."
    }
    val store = MenshinCarStore(context)
    // An active session blocks reconfiguration; the user has to disable it first.
    check(!store.active(store.snapshot().optJSONObject("session"))) {
      "Disable the previous car session before changing accounts."
    }
    val old = store.snapshot().optJSONObject("session")
    // Only an inactive leftover session reaches here. It is cleared locally now, and its
    // credential is revoked on the executor without waiting.
    if (old != null) {
      // disableLocal bumps the generation, so activation has to be captured after this step or the
      // inbox fetch would be refused.
      val previous = disableLocal(context)
      executor.execute { revoke(previous) }
    }
    // Copies exactly these nine keys and drops anything else in input; input.get throws if one of
    // them is missing.
    val session = JSONObject()
    listOf(
          "channel",
          "baseUrl",
          "token",
          "sessionId",
          "senderId",
          "sender",
          "userId",
          "displayName",
          "expiresAt",
      )
      .forEach { session.put(it, input.get(it)) }
    MenshinCarPolicy.channel(session.getString("channel"))
    // The stored baseUrl is the value returned by MenshinCarPolicy.baseUrl, and later requests and
    // origin comparisons use it.
    session.put("baseUrl", MenshinCarPolicy.baseUrl(session.getString("baseUrl"), false))
    val token = session.getString("token")
    // The token must be car_ followed by exactly 43 letters, digits, underscores or hyphens; a
    // suffix of 42 or 44 such characters fails.
    check(Regex("car_[A-Za-z0-9_-]{43}").matches(token)) { "The scoped car credential is invalid." }
    listOf("sessionId", "senderId", "userId").forEach { MenshinCarPolicy.identifier(session.getString(it)) }
    MenshinCarPolicy.number(session.getString("sender"))
    val displayName = session.getString("displayName")
    // The display name must be non-blank, at most 100 characters, and contain no character below
    // space.
    check(displayName.isNotBlank() && displayName.length <= 100 && displayName.all { it >= ' ' })
    MenshinCarPolicy.journey(System.currentTimeMillis(), session.getLong("expiresAt"))
    val activation = generation.get()
    val fetched =
        validatedInbox(
            request(session, "/v1/car/inbox", expected = activation),
            session,
        )
    // Keeps at most 25 favourites. Each is checked as an identifier and kept, in the given order,
    // only if some fetched conversation has that recipientId.
    val wantedArray = input.optJSONArray("favouriteRecipientIds") ?: JSONArray()
    check(wantedArray.length() <= 25)
    val available =
        fetched.getJSONArray("conversations").let { conversations ->
          (0 until conversations.length()).map {
            conversations.getJSONObject(it).optString("recipientId")
          }
        }
            .toSet()
    session.put(
        "favouriteRecipientIds",
        JSONArray().also { favourites ->
          for (index in 0 until wantedArray.length()) {
            val recipient = MenshinCarPolicy.identifier(wantedArray.getString(index))
            if (recipient in available) favourites.put(recipient)
          }
        },
    )
    // Checked again because the inbox fetch can take seconds, and the app may have left the
    // foreground or been locked during that time.
    check(MentionListeningSession.foreground && MentionListeningSession.unlocked(context)) {
      "Car activation was interrupted. Enable it again while parked."
    }
    check(activation == generation.get()) { "Car activation was interrupted. Enable it again while parked." }
    // Turns the wall-clock expiry into a monotonic deadline. For example, with expiresAt two hours
    // (7,200,000 ms) ahead and elapsedRealtime at 50,000,000, expiresElapsed is 57,200,000,
    // unaffected by later clock changes.
    session.put(
        "expiresElapsed",
        SystemClock.elapsedRealtime() +
            session.getLong("expiresAt") -
            System.currentTimeMillis(),
    )
    session.put("boot", store.boot())
    ensureCurrent(context, session, activation)
    // Session, inbox and an empty actions map are written together after a final currency check
    // inside the transaction, so actions from a previous session cannot be reused.
    store.transaction { state ->
      ensureCurrent(context, session, activation)
      store.prune(state)
      state
          .put("session", session)
          .put("inbox", fetched)
          .put("actions", JSONObject())
          .put(
              "detail",
              "Car messaging enabled for the confirmed ${session.getString("channel")} account. Incoming checks can be delayed by Android.",
          )
    }
    // 15 minutes is WorkManager's minimum periodic interval; UPDATE keeps an existing schedule but
    // swaps in this request's specification.
    val work =
        PeriodicWorkRequestBuilder<MenshinCarInboxWorker>(15, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
            )
            .addTag(WORK_TAG)
            .build()
    WorkManager.getInstance(context)
        .enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.UPDATE, work)
    // Publishing and acknowledging run only after the session is stored, because ensureCurrent
    // checks the session against the store.
    publish(context, session, fetched, activation)
    acknowledgeReceived(context, session, fetched, activation)
    // Returns the same summary as status.
    return status(context)
  }

  /**
   * Stores the inbox and binds notification actions for each conversation in one transaction, then
   * posts one notification per conversation outside it. A conversation with unread incoming
   * messages gets a read action. It also gets a reply action when it is eligible and has no open
   * reply attempt. Both actions are keyed by a random nonce, which is reused while the unread
   * snapshot stays the same.
   */
  private fun publish(
    context: Context,
    session: JSONObject,
    inbox: JSONObject,
    expected: Long,
  ) {
    ensureCurrent(context, session, expected)
    val visible =
        MenshinCarStore(context).transaction { state ->
      ensureCurrent(context, session, expected)
      val actions = state.optJSONObject("actions") ?: JSONObject()
      val attempts = state.optJSONObject("journal") ?: JSONObject()
      val result = mutableListOf<Triple<JSONObject, String?, String>>()
      val conversations = inbox.getJSONArray("conversations")
      for (index in 0 until conversations.length()) {
        val conversation = conversations.getJSONObject(index)
        val conversationId = conversation.getString("id")
        val messages = conversation.getJSONArray("messages")
        val unread = JSONArray()
        for (messageIndex in 0 until messages.length()) {
          val message = messages.getJSONObject(messageIndex)
          if (!message.getBoolean("read") &&
              message.optString("direction", "incoming") == "incoming") {
            unread.put(message.getString("id"))
          }
        }
        // With nothing unread, the conversation is still passed on for posting, but no action is
        // bound for it.
        if (unread.length() == 0) {
          result += Triple(conversation, null, "")
          continue
        }
        // The unread ids serialised as JSON form the snapshot; for example, ["a","b"] keeps the
        // same actions until a new unread message changes the list.
        val snapshot = unread.toString()
        // Reuses the action already bound to this unread snapshot, or creates a new one.
        fun bind(type: String): String {
          actions.keys().asSequence().firstOrNull { key ->
            val existing = actions.getJSONObject(key)
            existing.optString("conversationId") == conversationId &&
                existing.optString("snapshot") == snapshot &&
                existing.optString("type") == type &&
                !(type == "reply" && attempts.has(key))
          }?.let {
            return it
          }
          val nonce = UUID.randomUUID().toString()
          actions.put(
              nonce,
              JSONObject()
                  .put("type", type)
                  .put("conversationId", conversationId)
                  .put("snapshot", snapshot)
                  .put("messageIds", unread)
                  .put("sessionId", session.getString("sessionId"))
                  .put("channel", session.getString("channel"))
                  .put("recipientId", conversation.optString("recipientId")),
          )
          return nonce
        }
        // A queued, submitting, unknown or failed attempt from this account, origin and channel in
        // this conversation suppresses the reply action, so no new reply is offered while an
        // earlier one is open.
        val hasActiveAttempt =
            attempts.keys().asSequence().any { key ->
              val attempt = attempts.getJSONObject(key)
              attempt.optString("userId") == session.getString("userId") &&
                  attempt.optString("senderId") == session.getString("senderId") &&
                  MenshinCarPolicy.matchingOrigin(
                      attempt.optString("baseUrl"),
                      session.getString("baseUrl"),
                  ) &&
                  attempt.optString("channel") == session.getString("channel") &&
                  attempt.optString("conversationId") == conversationId &&
                  attempt.optString("status") in
                      setOf("queued", "submitting", "unknown", "failed")
            }
        val replyAction = if (!conversation.getBoolean("eligible") || hasActiveAttempt) null else bind("reply")
        result +=
            Triple(conversation, replyAction, bind("read"))
      }
      // Thrown inside the transaction once more than 256 actions are stored, so publish exits
      // before any notification is posted.
      check(actions.length() <= 256) {
        "Enable a fresh car session while parked to refresh notifications."
      }
      state.put("inbox", inbox).put("actions", actions)
      result
          }
    // Posting happens after the transaction, with a currency check before each notification, so a
    // disable partway through stops any further posts.
    visible.forEach { (conversation, replyAction, readAction) ->
      ensureCurrent(context, session, expected)
      MenshinCarNotifications.post(
          context,
          session,
          conversation,
          replyAction,
          readAction,
      )
    }
    MenshinCarHostState.inboxChanged()
  }

  /**
   * Refreshes from the server in a fixed order: fetch and validate the inbox, refresh up to three
   * reply outcomes, publish, acknowledge delivery, reschedule pending reads, then record a detail
   * line. On failure it records an error, or disables the session for 401 or 403, but only if the
   * generation is unchanged. In every failure case it rethrows a generic error.
   */
  fun sync(context: Context): JSONObject {
    // Captured first, so a disable at any later point fails the ensureCurrent checks and the
    // request guards.
    val expected = generation.get()
    val session = session(context)
    try {
      val fetched = validatedInbox(request(session, "/v1/car/inbox", expected = expected), session)
      ensureCurrent(context, session, expected)
      refreshAttempts(context, session, expected)
      publish(context, session, fetched, expected)
      acknowledgeReceived(context, session, fetched, expected)
      resumeReads(context, session)
      MenshinCarStore(context).transaction { state ->
        ensureCurrent(context, session, expected)
        state.put(
            "detail",
            "Inbox checked. Background checks are delayed, not instant push delivery.",
        ).remove("error")
      }
    } catch (failure: Exception) {
      // A changed generation means the session was disabled meanwhile; then nothing is written, so
      // a stale failure cannot add an error to the state that replaced it.
      if (expected == generation.get()) {
        // Rejected credentials end the session locally; other failures keep it and store an error
        // for the user.
        if (failure is ApiError && failure.status in setOf(401, 403)) disableLocal(context)
        else MenshinCarStore(context).transaction {
          it.put("error", "Inbox unavailable. No reply was automatically sent.")
        }
      }
      error("Car inbox unavailable. Check the backend and connection while parked.")
    }
    return status(context)
  }

  /**
   * Tells the server which incoming menshin messages reached the device by marking them delivered,
   * with one request per conversation. Only messages whose status is accepted or sent are
   * included. Each failed request is ignored so the remaining conversations are still
   * acknowledged.
   */
  private fun acknowledgeReceived(
    context: Context,
    session: JSONObject,
    inbox: JSONObject,
    expected: Long,
  ) {
    if (session.getString("channel") != "menshin") return
    val conversations = inbox.getJSONArray("conversations")
    var acknowledged = 0
    for (index in 0 until conversations.length()) {
      val conversation = conversations.getJSONObject(index)
      val all = conversation.getJSONArray("messages")
      val array = JSONArray()
      for (messageIndex in 0 until all.length()) {
        val message = all.getJSONObject(messageIndex)
        if (message.getString("direction") == "incoming" &&
            message.getString("status") in setOf("accepted", "sent")) {
          array.put(message.getString("id"))
        }
      }
      if (array.length() > 0) {
        // Returns at the fourth conversation that needs an acknowledgement, leaving it and any
        // later ones for the next call; five qualifying conversations therefore produce three
        // requests.
        if (acknowledged >= 3) return
        acknowledged++
        ensureCurrent(context, session, expected)
        try {
          request(
              session,
              "/v1/car/ack",
              "POST",
              JSONObject()
                  .put("conversationId", conversation.getString("id"))
                  .put("messageIds", array)
                  .put("status", "delivered"),
              expected,
          )
        } catch (e: Exception) {
        }
      }
    }
  }

  /**
   * Polls the server for the outcome of up to three journal attempts from this account, origin and
   * channel whose status may still change. Failed attempts are polled only when they are not
   * waiting for review, and they are passed with refreshAfterFailure set. The journal comes from a
   * snapshot taken outside any transaction, and updateOutcome rereads the entry inside its own. A
   * failed poll is swallowed.
   */
  private fun refreshAttempts(context: Context, session: JSONObject, expected: Long) {
    val journal = MenshinCarStore(context).snapshot().optJSONObject("journal") ?: return
    journal.keys().asSequence().filter { id ->
      val attempt = journal.getJSONObject(id)
      attempt.optString("userId") == session.getString("userId") &&
          attempt.optString("senderId") == session.getString("senderId") &&
          MenshinCarPolicy.matchingOrigin(attempt.optString("baseUrl"), session.getString("baseUrl")) &&
          attempt.optString("channel") == session.getString("channel") &&
          (attempt.optString("status") in setOf("submitting", "unknown", "accepted", "sent", "delivered") ||
              attempt.optString("status") == "failed" && !attempt.optBoolean("needsReview"))
    }.take(3).toList().forEach { id ->
      ensureCurrent(context, session, expected)
      try {
        updateOutcome(
            context,
            session,
            id,
            request(session, "/v1/car/attempts/$id", expected = expected),
            expected,
            journal.getJSONObject(id).optString("status") == "failed",
        )
      } catch (e: Exception) {
      }
    }
  }

  /**
   * Applies a server receipt to the journal entry id. Before the store is touched, the receipt
   * must name this attempt, sender and channel. Inside the transaction, its conversation, account
   * and recipient must match the stored attempt. Any mismatch throws and leaves the status
   * unchanged. The new status is mergeOutcome of the stored and received statuses; needsReview is
   * cleared and detail is set from the merged status.
   */
  private fun updateOutcome(
    context: Context,
    session: JSONObject,
    id: String,
    receipt: JSONObject,
    expected: Long,
    refreshAfterFailure: Boolean = false,
  ) {
    check(
        receipt.getString("attemptId") == id &&
            receipt.getString("senderId") == session.getString("senderId") &&
            receipt.getString("sender") == session.getString("sender") &&
            receipt.getString("channel") == session.getString("channel"),
    )
    val status = MenshinCarPolicy.outcome(receipt.getString("status"))
    MenshinCarStore(context).transaction { state ->
      ensureCurrent(context, session, expected)
      // getJSONObject throws if the journal or this entry is missing, which aborts the update.
      val attempt = state.getJSONObject("journal").getJSONObject(id)
      check(MenshinCarPolicy.matchingOrigin(attempt.optString("baseUrl"), session.getString("baseUrl")))
      check(
          receipt.getString("conversationId") == attempt.getString("conversationId") &&
              receipt.getString("accountId") == attempt.getString("userId") &&
              receipt.optString("recipientId") == attempt.getString("recipientId"))
      val merged = MenshinCarPolicy.mergeOutcome(attempt.optString("status"), status, refreshAfterFailure)
      attempt.put("status", merged).put("needsReview", false)
      state.put(
          "detail",
          when (merged) {
            "accepted" -> "The ${session.getString("channel")} service accepted the reply. Delivery is not yet confirmed."
            "submitting", "unknown" -> "Reply outcome is uncertain. Check its status while parked; do not send it again."
            "failed" -> "The reply failed. Its text is saved; review a new attempt on the phone while parked."
            else -> "The verified reply status is $merged."
          },
      )
    }
  }

  /**
   * Performs a bound action. A read posts its message ids, marks the action completed and runs
   * sync. A reply moves a matching queued attempt to submitting only if it was approved in this
   * process, its origin still matches, both deadlines lie ahead and a validated network is
   * present; it is then sent once. A queued attempt that fails those conditions becomes failed
   * with needsReview. An unknown nonce returns quietly.
   */
  fun action(context: Context, nonce: String, type: String, suppliedText: String?) {
    MenshinCarPolicy.attempt(nonce)
    val expected = generation.get()
    val session = session(context)
    val store = MenshinCarStore(context)
    // A missing action is not an error; for example, configure replaces the actions map with an
    // empty one.
    val action = store.snapshot().optJSONObject("actions")?.optJSONObject(nonce) ?: return
    check(
        action.getString("sessionId") == session.getString("sessionId") &&
            action.getString("type") == type &&
            action.getString("channel") == session.getString("channel"),
    )
    val conversationId = action.getString("conversationId")
    // The server call comes before any local change, so a failed read throws and leaves
    // readRequested set for resumeReads to reschedule.
    if (type == "read") {
      request(
          session,
          "/v1/car/read",
          "POST",
          JSONObject()
              .put("conversationId", conversationId)
              .put("messageIds", action.getJSONArray("messageIds")),
          expected,
      )
      ensureCurrent(context, session, expected)
      // Clearing readRequested and setting readCompleted keeps queueAction and resumeReads from
      // scheduling this read again.
      store.transaction { mutable ->
        mutable
            .optJSONObject("actions")
            ?.optJSONObject(nonce)
            ?.put("readRequested", false)
            ?.put("readCompleted", true)
      }
      // The follow-up sync refreshes the inbox and notifications; an exception from it propagates
      // to the caller.
      sync(context)
      return
    }
    // Any action that is not a read must be a reply, and replies require notification permission.
    check(type == "reply" && MenshinCarNotifications.permitted(context))
    val text = MenshinCarPolicy.reply(suppliedText)
    val queued =
        store.transaction { state ->
          ensureCurrent(context, session, expected)
          store.prune(state)
          val attempt = state.getJSONObject("journal").optJSONObject(nonce)
          // Connectivity is sampled once inside the transaction, and the same value feeds both
          // checks below.
          val currentlyConnected = MenshinCarNetwork.validated(context)
          // Only an attempt still queued with exactly the same text proceeds. A rerun after the
          // attempt became submitting or failed returns false and sends nothing.
          if (attempt != null &&
              attempt.optString("status") == "queued" &&
              attempt.optString("text") == text) {
            // Submission needs the process that approved the attempt, a matching origin, both the
            // wall-clock and the elapsed deadline still ahead, and a validated network.
            if (!(attempt.optString("approvalProcess") == approvalProcess &&
                    MenshinCarPolicy.matchingOrigin(
                        attempt.optString("baseUrl"),
                        session.getString("baseUrl"),
                    ) &&
                    attempt.getLong("queueExpiresAt") > System.currentTimeMillis() &&
                    attempt.optLong("queueExpiresElapsed") > SystemClock.elapsedRealtime() &&
                    currentlyConnected)
            ) {
              // The approval has lapsed. The attempt is kept as failed with needsReview, which
              // savedReplies surfaces, and false is returned so nothing is sent.
              attempt.put("status", "failed").put("needsReview", true)
              state.put(
                  "detail",
                  "The reply was saved without submission. Review and confirm it again while parked with a connection; reconnecting will not send it.",
              )
              return@transaction false
            }
            if (MenshinCarPolicy.canExecute(
                    attempt.getString("status"),
                    attempt.getString("text"),
                    text,
                    attempt.getString("sessionId"),
                    session.getString("sessionId"),
                    attempt.getString("channel"),
                    session.getString("channel"),
                    System.currentTimeMillis(),
                    attempt.getLong("queueExpiresAt"),
                    currentlyConnected,
                    attempt.optString("approvalProcess") == approvalProcess,
                )
            ) {
              // Marked submitting before the network call, so a crash or rerun after this point
              // cannot submit the same attempt again as queued.
              attempt.put("status", "submitting").put("needsReview", false)
              return@transaction true
            }
          }
          false
        }
    if (!queued) return
    // Set once the request body starts going out; after that the outcome is uncertain.
    val sent = AtomicBoolean(false)
    try {
      ensureCurrent(context, session, expected)
      // Reread from a fresh snapshot to get the draftId and deadlines needed by the request.
      val attempt = store.snapshot().getJSONObject("journal").getJSONObject(nonce)
      val payload =
          JSONObject()
              .put("conversationId", conversationId)
              .put("text", text)
              .put("attemptId", nonce)
              .put("draftId", attempt.getString("draftId"))
              .put("revision", 0)
              .put("confirmedRevision", 0)
              .put("confirmedSender", session.getString("sender"))
              .put("confirmed", true)
      val receipt =
          request(session, "/v1/car/reply", "POST", payload, expected, {
            check(
                MenshinCarPolicy.canDispatch(
                    System.currentTimeMillis(),
                    attempt.getLong("queueExpiresAt"),
                    SystemClock.elapsedRealtime(),
                    attempt.getLong("queueExpiresElapsed"),
                    MenshinCarNetwork.validated(context),
                    attempt.optString("approvalProcess") == approvalProcess,
                    expected == generation.get() && store.active(session),
                    MenshinCarPolicy.matchingOrigin(
                        attempt.optString("baseUrl"),
                        session.getString("baseUrl"),
                    ),
                ),
            )
          }, { sent.set(true) })
      updateOutcome(context, session, nonce, receipt, expected)
    } catch (e: Exception) {
      // Only an attempt still marked submitting is downgraded, to the status submissionFailure
      // picks from whether the body went out. needsReview is set only when nothing was sent, and
      // detail is updated whenever the entry exists.
      store.transaction { state ->
        state
            .optJSONObject("journal")
            ?.optJSONObject(nonce)
            ?.let {
              if (it.optString("status") == "submitting") {
                it.put("status", MenshinCarPolicy.submissionFailure(sent.get()))
                    .put("needsReview", !sent.get())
              }
              state.put(
                  "detail",
                  if (sent.get())
                      "Reply outcome is uncertain. Its text and attempt reference are saved; no automatic retry."
                  else
                      "The reply was refused before submission. Its text is saved; review and confirm it again while parked. Nothing was submitted.",
              )
            }
      }
    }
    // A follow-up sync reports the new state and is skipped once the session has ended; a failure
    // there does not affect the outcome already stored.
    if (expected == generation.get() && store.active(session)) {
      try {
        sync(context)
      } catch (e: Exception) {
      }
    }
  }

  /**
   * Records the user's choice for a bound action and schedules its work, returning whether work
   * was scheduled. A read is flagged readRequested once. A reply is validated, checked against
   * open attempts in its conversation and against the journal cap, and written as a new journal
   * attempt with 15-second deadlines. The reply is scheduled only when a validated network is
   * present; otherwise it is saved as a draft that needs review.
   */
  fun queueAction(context: Context, nonce: String, type: String, text: String?): Boolean {
    MenshinCarPolicy.attempt(nonce)
    val session = session(context)
    val expected = generation.get()
    val store = MenshinCarStore(context)
    val shouldWork = store.transaction { state ->
      ensureCurrent(context, session, expected)
      val action = state.optJSONObject("actions")?.optJSONObject(nonce) ?: return@transaction false
      check(
          action.getString("sessionId") == session.getString("sessionId") &&
              action.getString("channel") == session.getString("channel") &&
              action.getString("type") == type,
      )
      if (type == "read") {
        // A second tap, or a read that has already finished, returns false, so no duplicate work
        // is enqueued.
        if (action.optBoolean("readRequested") || action.optBoolean("readCompleted")) false
        else action.put("readRequested", true).let { true }
      } else {
        check(type == "reply" && MenshinCarNotifications.permitted(context))
        val approvedText = MenshinCarPolicy.reply(text)
        store.prune(state)
        val attempts = state.getJSONObject("journal")
        val existing = attempts.optJSONObject(nonce)
        // canSubmit receives null for a new nonce and the stored status for a reused one; false
        // returns without an error and without work.
        if (!MenshinCarPolicy.canSubmit(existing?.optString("status"))) return@transaction false
        val conversation = action.getString("conversationId")
        val inFlight =
            attempts.keys().asSequence().any { id ->
              val attempt = attempts.getJSONObject(id)
              attempt.optString("conversationId") == conversation &&
                  attempt.optString("userId") == session.getString("userId") &&
                  MenshinCarPolicy.matchingOrigin(attempt.optString("baseUrl"), session.getString("baseUrl")) &&
                  attempt.optString("channel") == session.getString("channel") &&
                  attempt.optString("senderId") == session.getString("senderId") &&
                  attempt.optString("status") in setOf("queued", "submitting", "unknown")
            }
        // An attempt still queued, submitting or unknown in this conversation blocks another,
        // while failed ones do not. The journal may hold at most 127 entries before this insert.
        check(!inFlight && attempts.length() < 128) {
          "Check the previous reply outcome while parked before another send."
        }
        // The recipient is looked up in the stored inbox and must still match the action's
        // recipientId and be eligible.
        val recipients = state.getJSONObject("inbox").getJSONArray("conversations")
        val recipient =
            (0 until recipients.length()).map(recipients::getJSONObject).firstOrNull {
              it.getString("id") == conversation
            } ?: error("Conversation unavailable.")
        check(
            recipient.optString("recipientId") == action.getString("recipientId") &&
                recipient.getBoolean("eligible"),
        )
        // now is used for both at and the wall-clock deadline. For example, with now at 1,000,000
        // and session expiry at 1,010,000, queueExpiresAt is 1,010,000 rather than 1,015,000; the
        // elapsed deadline is capped the same way by expiresElapsed.
        val now = System.currentTimeMillis()
        val connected = MenshinCarNetwork.validated(context)
        // The attempt stores everything needed to submit and list it later: recipient details,
        // account identity, origin, text, deadlines and the approving process.
        attempts.put(nonce, JSONObject()
        .put("attemptId", nonce)
        .put("draftId", UUID.randomUUID().toString())
        .put("revision", 0)
        .put("confirmedRevision", 0)
        .put("conversationId", conversation)
        .put("recipientId", action.getString("recipientId"))
        .put("recipientName", recipient.getString("recipientName"))
        .put("recipientPhone", recipient.getString("recipientPhone"))
        .put("senderId", session.getString("senderId"))
        .put("sender", session.getString("sender"))
        .put("userId", session.getString("userId"))
        .put("channel", session.getString("channel"))
        .put("sessionId", session.getString("sessionId"))
        .put("baseUrl", session.getString("baseUrl"))
        .put("text", approvedText)
        .put("at", now)
        .put(
            "queueExpiresAt",
            minOf(now + APPROVAL_MS, session.getLong("expiresAt")),
        )
        .put(
            "queueExpiresElapsed",
            minOf(
                SystemClock.elapsedRealtime() + APPROVAL_MS,
                session.getLong("expiresElapsed"),
            ),
        )
        .put("approvalProcess", approvalProcess)
        .put("needsReview", !connected)
        .put(
            "status",
            MenshinCarPolicy.approvedStatus(connected),
        ))
        // Offline, the attempt is stored with needsReview and the status that approvedStatus gives
        // for false, and false is returned so no worker is scheduled.
        if (!connected) {
          state.put(
              "detail",
              "Offline reply saved as a protected draft. Review and confirm it again while parked; reconnecting will not send it.",
          )
        }
        connected
      }
    }
    if (shouldWork) scheduleAction(context, nonce, type)
    return shouldWork
  }

  /**
   * Enqueues one worker per nonce under a unique name with KEEP, so scheduling the same nonce
   * again while it is pending does nothing. Reads wait for a connected network. Replies get no
   * constraint because action checks connectivity and the 15-second deadlines itself, so a late
   * run only marks the attempt failed.
   */
  private fun scheduleAction(context: Context, nonce: String, type: String) {
    val request =
        OneTimeWorkRequestBuilder<MenshinCarActionWorker>()
            .setInputData(workDataOf("nonce" to nonce, "type" to type))
            .addTag(WORK_TAG)
            .apply {
              if (type == "read")
                  setConstraints(
                      Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                  )
            }
            .build()
    WorkManager.getInstance(context)
        .enqueueUniqueWork("menshin-car-action:$nonce", ExistingWorkPolicy.KEEP, request)
  }

  /**
   * Reschedules up to eight pending reads for this session; KEEP in scheduleAction makes this a
   * no-op for reads still enqueued.
   */
  private fun resumeReads(context: Context, session: JSONObject) {
    MenshinCarStore(context).snapshot().optJSONObject("actions")?.let { actions ->
      actions.keys().asSequence()
          .filter {
            val action = actions.getJSONObject(it)
            action.optBoolean("readRequested") &&
                action.optString("sessionId") == session.getString("sessionId")
          }
          .take(8)
          .forEach { scheduleAction(context, it, "read") }
    }
  }

  /**
   * Replays the action with the text stored in the journal, so the text check in action compares
   * the attempt with itself. A read has no journal entry, so text is null, and the read path
   * ignores it.
   */
  fun executeQueued(context: Context, nonce: String, type: String) {
    val text = MenshinCarStore(context)
        .snapshot()
        .optJSONObject("journal")
        ?.optJSONObject(nonce)
        ?.optString("text")
    action(context, nonce, type, text)
  }

  /**
   * Returns up to 24 journal attempts for one account and origin, newest first, as copies limited
   * to display fields. The app must be in front and unlocked, which is checked both before and
   * after the store work. Inside the transaction, each queued attempt that can no longer be
   * submitted first becomes failed with needsReview. That covers another process, a passed
   * deadline, a missing or inactive session, and a different session.
   */
  fun savedReplies(context: Context, accountId: String, baseUrl: String): JSONArray {
    check(MentionListeningSession.foreground && MentionListeningSession.unlocked(context))
    MenshinCarPolicy.identifier(accountId)
    val expectedOrigin = MenshinCarPolicy.baseUrl(baseUrl, false)
    val store = MenshinCarStore(context)
    val attempts = store.transaction { state ->
      store.prune(state)
      val current = state.getJSONObject("journal")
      val session = state.optJSONObject("session")
      for (key in current.keys()) {
        val attempt = current.getJSONObject(key)
        if (
            attempt.optString("status") == "queued" &&
                (
                    attempt.optString("approvalProcess") != approvalProcess ||
                        attempt.optLong("queueExpiresAt") <= System.currentTimeMillis() ||
                        attempt.optLong("queueExpiresElapsed") <=
                            SystemClock.elapsedRealtime() ||
                        session == null ||
                        !store.active(session) ||
                        session.optString("sessionId") != attempt.optString("sessionId")
                )
        ) {
          attempt.put("status", "failed").put("needsReview", true)
        }
      }
      // The transaction returns the updated journal object, and the filtering below reads from it.
      current
    }
    val result = JSONArray()
    attempts.keys().asSequence()
        .map(attempts::getJSONObject)
        .filter {
          it.optString("userId") == accountId &&
          MenshinCarPolicy.matchingOrigin(it.optString("baseUrl"), expectedOrigin) &&
              it.has("text") &&
              it.has("recipientPhone") &&
              it.has("recipientName")
        }
        .sortedByDescending { it.optLong("at") }
        .take(24)
        .forEach { attempt ->
          val copy = JSONObject()
          listOf(
                  "attemptId",
                  "userId",
                  "baseUrl",
                  "channel",
                  "senderId",
                  "sender",
                  "conversationId",
                  "recipientId",
                  "recipientPhone",
                  "recipientName",
                  "text",
                  "at",
                  "status",
              )
              .forEach { key -> if (attempt.has(key)) copy.put(key, attempt.get(key)) }
          // needsReview is reported true only for failed attempts, even if the stored flag is set
          // on another status.
          copy.put(
              "needsReview",
              attempt.optBoolean("needsReview") &&
                  attempt.optString("status") == "failed",
          )
          result.put(copy)
        }
    check(MentionListeningSession.foreground && MentionListeningSession.unlocked(context))
    return result
  }

  /**
   * Handles push metadata. The map must have exactly these seven keys, with values totalling at
   * most 2,048 characters. A push that does not match the active session's channel and account is
   * ignored. Each eventId is processed once while it stays remembered, and then a one-off inbox
   * check is queued under PUSH_WORK.
   */
  fun queueMetadataSync(context: Context, data: Map<String, String>) {
    check(
        data.keys == setOf("type", "channel", "accountId", "conversationId", "messageId", "eventId", "version") &&
            data.values.sumOf { it.length } <= 2_048,
    )
    val store = MenshinCarStore(context)
    // With no session, or an inactive one, the push is dropped without error.
    val session = store.snapshot().optJSONObject("session") ?: return
    if (!store.active(session) ||
        !MenshinCarPolicy.matchingMetadata(data["type"], data["channel"], data["accountId"], session.getString("channel"), session.getString("userId"))
    ) return
    MenshinCarPolicy.identifier(data.getValue("conversationId"))
    MenshinCarPolicy.identifier(data.getValue("messageId"))
    val eventId = MenshinCarPolicy.attempt(data.getValue("eventId"))
    check(Regex("[0-9]{1,16}").matches(data.getValue("version")))
    val expected = generation.get()
    val unseen = store.transaction { state ->
      ensureCurrent(context, session, expected)
      val events = state.optJSONObject("pushEvents") ?: JSONObject()
      val now = System.currentTimeMillis()
      // Forget push events older than a day.
      events.keys().asSequence().toList().forEach {
        if (now - events.optLong(it) > 86_400_000) events.remove(it)
      }
      // A duplicate event returns false, and nothing is queued.
      if (events.has(eventId)) false
      else {
        // At 128 remembered events, the entry with the smallest timestamp is removed before the
        // new one is added, so the 129th event evicts the oldest.
        if (events.length() >= 128) {
          events.keys().asSequence().minByOrNull(events::optLong)?.let(events::remove)
        }
        events.put(eventId, now)
        state.put("pushEvents", events)
        true
      }
    }
    if (!unseen) return
    ensureCurrent(context, session, expected)
    // APPEND_OR_REPLACE chains this check after a pending one, or starts a new chain if the
    // previous one failed or was cancelled.
    WorkManager.getInstance(context)
        .enqueueUniqueWork(
            PUSH_WORK,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            OneTimeWorkRequestBuilder<MenshinCarInboxWorker>()
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                )
                .addTag(WORK_TAG)
                .build(),
        )
  }

  /**
   * Returns the live session together with the stored inbox, revalidated against that session, so
   * an inbox from a different account fails here instead of being shown.
   */
  fun cachedInbox(context: Context): Pair<JSONObject, JSONObject> {
    val session = session(context)
    val inbox =
        MenshinCarStore(context).snapshot().optJSONObject("inbox") ?: error("Inbox has not been checked.")
    return session to validatedInbox(inbox, session)
  }

  /**
   * Creates or reuses an action for a conversation chosen outside a notification and passes it to
   * queueAction. The unread snapshot is rebuilt from the cached inbox. callbackIdentity over the
   * session, conversation, type, snapshot and text gives a key, so repeating the same request
   * returns the existing nonce instead of creating another.
   */
  fun queueConversation(
      context: Context,
      expectedSessionId: String,
      conversationId: String,
      type: String,
      text: String?,
  ) {
    val (session, inbox) = cachedInbox(context)
    check(session.getString("sessionId") == expectedSessionId) {
      "The car account changed. Refresh before replying."
    }
    val conversations = inbox.getJSONArray("conversations")
    val conversation =
        (0 until conversations.length()).map(conversations::getJSONObject).firstOrNull {
          it.getString("id") == conversationId
        } ?: error("Conversation unavailable.")
    // Only replies require eligibility; reads are allowed on any cached conversation.
    if (type == "reply") check(conversation.getBoolean("eligible"))
    val messages = conversation.getJSONArray("messages")
    val ids = JSONArray()
    for (index in 0 until messages.length()) {
      val message = messages.getJSONObject(index)
      if (!message.getBoolean("read") &&
          message.optString("direction", "incoming") == "incoming") {
        ids.put(message.getString("id"))
      }
    }
    val expected = generation.get()
    val callbackKey =
        MenshinCarPolicy.callbackIdentity(
            expectedSessionId,
            conversationId,
            type,
            ids.toString(),
            text,
        )
    val nonce =
        MenshinCarStore(context).transaction { state ->
          ensureCurrent(context, session, expected)
          val actions = state.optJSONObject("actions") ?: JSONObject()
          actions.keys().asSequence().firstOrNull { key ->
            actions.getJSONObject(key).optString("callbackKey") == callbackKey
          }?.let { return@transaction it }
          // The cap of 256 actions applies only when a new action would be added.
          check(actions.length() < 256)
          UUID.randomUUID().toString().also { value ->
            actions.put(
                value,
                JSONObject()
                    .put("type", type)
                    .put("conversationId", conversationId)
                    .put("callbackKey", callbackKey)
                    .put("snapshot", ids.toString())
                    .put("messageIds", ids)
                    .put("sessionId", session.getString("sessionId"))
                    .put("channel", session.getString("channel"))
                    .put("recipientId", conversation.optString("recipientId")),
            )
            state.put("actions", actions)
          }
        }
    queueAction(context, nonce, type, text)
  }

  /**
   * Tears down the car session on the device and returns the cleared session, or null, for revoke.
   * The generation bump comes first, so every later request or ensureCurrent call for the old
   * session fails. Open connections are then cut, work and notifications cancelled, and the store
   * cleared.
   */
  fun disableLocal(context: Context): JSONObject? {
    generation.incrementAndGet()
    // Disconnecting makes blocked calls on other threads throw, and their finally blocks then
    // remove the connections.
    connections.forEach(HttpURLConnection::disconnect)
    WorkManager.getInstance(context).cancelUniqueWork(WORK)
    WorkManager.getInstance(context).cancelUniqueWork(PUSH_WORK)
    WorkManager.getInstance(context).cancelAllWorkByTag(WORK_TAG)
    MenshinCarNotifications.cancelAllCar(context)
    val store = MenshinCarStore(context)
    // The snapshot is taken before clearing, so the old actions and conversations are still known
    // when their work and notifications are cancelled.
    val snapshot = store.snapshot()
    val old = store.clearSession()
    // Cancelled again after clearSession, so unique inbox work enqueued while the store was being
    // cleared is removed too.
    WorkManager.getInstance(context).cancelUniqueWork(WORK)
    WorkManager.getInstance(context).cancelUniqueWork(PUSH_WORK)
    MenshinCarNotifications.cancelActions(context, snapshot.optJSONObject("actions"))
    snapshot.optJSONObject("actions")?.keys()?.forEach { nonce ->
      WorkManager.getInstance(context).cancelUniqueWork("menshin-car-action:$nonce")
    }
    old?.let {
      MenshinCarNotifications.cancel(
          context,
          it.optString("sessionId"),
          snapshot.optJSONObject("inbox")?.optJSONArray("conversations"),
      )
    }
    MenshinCarHostState.inboxChanged()
    return old
  }

  /**
   * Wipes the car data even if disableLocal throws; in that case the returned session is null, and
   * the caller has nothing to revoke.
   */
  fun clearData(context: Context): JSONObject? {
    val old =
        try {
          disableLocal(context)
        } catch (e: Exception) {
          null
        }
    MenshinCarStore(context).clearData()
    MenshinCarHostState.inboxChanged()
    return old
  }

  /**
   * Asks the server to delete the old session. With no expected generation, the call still
   * proceeds after disableLocal has bumped it. A null session or any failure is ignored.
   */
  fun revoke(old: JSONObject?) {
    old?.let {
      try {
        request(it, "/v1/car/session", "DELETE")
      } catch (e: Exception) {
      }
    }
  }

  /**
   * Reports state for display. A stored session that is no longer active is disabled and revoked
   * in the background first, so an expired session is not reported as enabled. Only the listed
   * session fields are exposed, and the token is not among them.
   */
  fun status(context: Context): JSONObject {
    val store = MenshinCarStore(context)
    var snapshot = store.snapshot()
    val session = snapshot.optJSONObject("session")
    if (session != null && !store.active(session)) {
      val old = disableLocal(context)
      executor.execute { revoke(old) }
      snapshot = store.snapshot()
    }
    val active = snapshot.optJSONObject("session")
    return JSONObject()
        .put("enabled", active != null)
        .put("pendingReplyCount", store.pending(snapshot))
        .put(
            "detail",
            snapshot.optString(
                "detail",
                "Car messaging is off. Enable a confirmed Menshin or Business account while parked.",
            ),
        )
        .apply {
          if (snapshot.has("error")) put("error", snapshot.getString("error"))
          if (active != null) {
            listOf(
                    "expiresAt",
                    "sender",
                    "senderId",
                    "channel",
                    "sessionId",
                    "baseUrl",
                    "userId",
                )
                .forEach { put(it, active.get(it)) }
          }
        }
  }

  /**
   * Carries the HTTP status so sync can tell rejected credentials (401 and 403) from other
   * failures; the message is generic.
   */
  private class ApiError(val status: Int) : Exception("Car messaging request failed.")
}
