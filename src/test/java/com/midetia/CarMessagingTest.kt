/*
 * Exercises car messaging end to end under Robolectric, with a fresh CarFixture per test that
 * supplies a context, a backend holding conversations per channel, and the stored state JSON.
 * Tests drive MenshinCarMessaging directly, or through notification actions, the car screen and
 * the push service. They then check the results in three places: the notifications posted through
 * the shadow NotificationManager, the backend's message maps, and the journal of reply attempts
 * kept in state. Most tests begin with car.enable(). The push-token test sets and then clears the
 * shared static hook on MenshinCarPush.
 */
package com.midetia

import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import androidx.car.app.OnDoneCallback
import androidx.car.app.messaging.model.ConversationItem
import androidx.car.app.model.ListTemplate
import androidx.car.app.testing.TestCarContext
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.RemoteMessage
import java.util.UUID
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CarMessagingTest {
  /**
   * Rebuilt before each test and closed after it, so backend data and stored state start fresh in
   * every test.
   */
  private lateinit var car: CarFixture

  @Before fun setUp() { car = CarFixture() }

  @After fun tearDown() { car.close() }

  /**
   * Only notifications still posted are returned, since a cancelled one leaves the shadow's list;
   * the mark-read test relies on this.
   */
  private fun notifications() =
    shadowOf(car.context.getSystemService(NotificationManager::class.java)).allNotifications

  /**
   * Looks up the conversation by its fixed id in the default channel; first throws if it is
   * missing instead of returning null.
   */
  private fun grace() = car.backend.conversations("menshin").first { it["id"] == "conv-grace" }

  @Suppress("UNCHECKED_CAST")
  private fun messages(conversation: Map<String, Any?>) = conversation["messages"] as List<Map<String, Any?>>

  private fun fire(action: NotificationCompat.Action, reply: String? = null) = sendNotificationAction(action, reply)

  /**
   * Flattens the journal object in state into its entry objects in key order; getJSONObject throws
   * if no journal exists yet, so call it only after a reply attempt.
   */
  private fun journal() = car.state.getJSONObject("journal").let { j -> j.keys().asSequence().map(j::getJSONObject).toList() }

  @Test
  fun enablingPostsNotificationsWithActionsAndAcknowledgesDelivery() {
    val status = MenshinCarMessaging.configure(car.context, car.session())
    assertTrue(status.getBoolean("enabled"))
    val posted = notifications()
    // Grace has unread messages; Alan's conversation is all read, so nothing is shown for it.
    assertEquals(1, posted.size)
    // The notification carries one visible action, the reply, and one invisible action, which the
    // mark-read test fires.
    val actions = NotificationCompat.getActionCount(posted[0])
    assertEquals("Reply from +15550100", NotificationCompat.getAction(posted[0], 0)!!.title)
    assertEquals(1, actions)
    assertEquals(1, NotificationCompat.getInvisibleActions(posted[0]).size)
    // Configuring also acknowledges delivery, so every message in that conversation ends with
    // status delivered.
    assertTrue(messages(grace()).all { it["status"] == "delivered" })
    assertEquals(1, WorkManager.getInstance(car.context).getWorkInfosForUniqueWork(MenshinCarMessaging.WORK).get().size)
  }

  @Test
  fun syncPicksUpNewMessages() {
    car.enable()
    // The new message lands in the conversation that was fully read, so the explicit sync has to
    // post a second notification.
    car.backend.receive("menshin", "conv-alan", "Parked yet?")
    val status = MenshinCarMessaging.sync(car.context)
    assertEquals("Inbox checked. Background checks are delayed, not instant push delivery.", status.getString("detail"))
    assertEquals(2, notifications().size)
  }

  @Test
  fun replyFromNotificationReachesTheBackendAndStoresItsReceipt() {
    car.enable()
    fire(NotificationCompat.getAction(notifications()[0], 0)!!, "On my way")
    val outgoing = messages(grace()).last()
    assertEquals("outgoing", outgoing["direction"])
    assertEquals("On my way", outgoing["text"])
    // A reply that reached the backend leaves one attempt marked sent and nothing pending.
    val attempt = journal().single()
    assertEquals("sent", attempt.getString("status"))
    assertEquals(0, MenshinCarMessaging.status(car.context).getInt("pendingReplyCount"))
  }

  @Test
  fun businessConversationWithoutRecipientIdIsPostedAndAnswered() {
    (car.backend.conversations("business").single() as MutableMap).remove("recipientId")
    car.enable("business")
    fire(NotificationCompat.getAction(notifications().single(), 0)!!, "Ready at five")
    // Business replies end as accepted, whereas replies in the default channel end as sent.
    assertEquals("accepted", journal().single().getString("status"))
  }

  @Test
  fun markReadFromNotificationReachesTheBackend() {
    car.enable()
    fire(NotificationCompat.getInvisibleActions(notifications()[0]).single())
    // Mark-read goes through queued work, so it reaches the backend only once the fixture runs
    // that work.
    car.runQueuedWork()
    assertTrue(messages(grace()).all { it["read"] == true })
    // The sync after the read finds nothing unread, so the notification is withdrawn.
    assertEquals(0, notifications().size)
  }

  @Test
  fun carScreenListsConversationsAndSendsReplyAndMarkRead() {
    car.enable()
    val screen = MenshinCarScreen(TestCarContext.createCarContext(car.context))
    val items = (screen.onGetTemplate() as ListTemplate).singleList!!.items.map { it as ConversationItem }
    assertEquals(listOf("conv-grace", "conv-alan"), items.map { it.id })
    assertEquals(2, items[0].messages.size)
    // OnDoneCallback's methods have default bodies, so an empty object is enough; results are
    // checked at the backend instead.
    val done = object : OnDoneCallback {}
    // The reply is handled asynchronously, so waitFor polls the backend until the text arrives.
    items[0].conversationCallbackDelegate.sendTextReply("Ten minutes", done)
    waitFor { messages(grace()).any { it["text"] == "Ten minutes" } }
    items[0].conversationCallbackDelegate.sendMarkAsRead(done)
    // Each poll runs queued work first, because mark-read is queued as in the notification test.
    waitFor { car.runQueuedWork(); messages(grace()).filter { it["direction"] == "incoming" }.all { it["read"] == true } }
  }

  @Test
  fun carScreenSaysWhenMessagingIsOff() {
    // With no enable call there is no session, so the screen shows a message template instead of a
    // list.
    val screen = MenshinCarScreen(TestCarContext.createCarContext(car.context))
    assertEquals(
      "Car messaging is off. Enable it on the phone while parked.",
      (screen.onGetTemplate() as androidx.car.app.model.MessageTemplate).message.toString(),
    )
  }

  @Test
  fun pushMessageSchedulesAnInboxCheck() {
    car.enable()
    car.backend.receive("menshin", "conv-alan", "New here")
    // eventId is random, so every run is a distinct event; the same map is sent again below to
    // replay that event.
    val data = mapOf(
      "type" to "menshin_sync", "channel" to "menshin", "accountId" to "user-ada",
      "conversationId" to "conv-alan", "messageId" to "msg-99", "eventId" to UUID.randomUUID().toString(),
      "version" to "1",
    )
    val service = Robolectric.buildService(MenshinCarMessagingService::class.java).create().get()
    service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } }))
    val work = WorkManager.getInstance(car.context).getWorkInfosForUniqueWork(MenshinCarMessaging.PUSH_WORK).get().single()
    // The push only schedules the inbox check, which stays ENQUEUED until the test driver marks
    // its constraints met.
    assertEquals(WorkInfo.State.ENQUEUED, work.state)
    WorkManagerTestInitHelper.getTestDriver(car.context)!!.setAllConstraintsMet(work.id)
    assertEquals(2, notifications().size)
    // The same event again schedules nothing new.
    service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } }))
    // The unique work still has a single entry, and it is the finished one.
    assertEquals(WorkInfo.State.SUCCEEDED,
      WorkManager.getInstance(car.context).getWorkInfosForUniqueWork(MenshinCarMessaging.PUSH_WORK).get().single().state)
  }

  @Test
  fun newPushTokenReachesTheCarModule() {
    var asked = 0
    // onTokenChanged is a static hook, so it is cleared again before the assertion to keep it out
    // of other tests.
    MenshinCarPush.onTokenChanged = { asked++ }
    Robolectric.buildService(MenshinCarMessagingService::class.java).create().get().onNewToken("token")
    MenshinCarPush.onTokenChanged = null
    assertEquals(1, asked)
  }

  @Test
  fun refusedCredentialDisablesTheSession() {
    val session = car.enable()
    MenshinCarMessaging.revoke(session)
    assertTrue(car.backend.revoked(session.getString("token")))
    // A refused credential becomes this user-facing error and also drops the stored session.
    assertFails("Car inbox unavailable. Check the backend and connection while parked.") { MenshinCarMessaging.sync(car.context) }
    assertFalse(car.state.has("session"))
  }

  @Test
  fun expiredOrOtherBootSessionIsInactive() {
    val store = MenshinCarStore(car.context)
    val now = System.currentTimeMillis()
    // A session is live only when the wall-clock expiry, the elapsed-realtime expiry and the boot
    // id all hold; here both expiries are a minute ahead. Each check below copies this object
    // through its JSON text and changes one field.
    val live = JSONObject().put("expiresAt", now + 60_000).put("expiresElapsed", android.os.SystemClock.elapsedRealtime() + 60_000)
      .put("boot", store.boot())
    assertTrue(store.active(live))
    // One millisecond past wall-clock expiry is enough, even while the elapsed expiry is still 60
    // s ahead.
    assertFalse(store.active(JSONObject(live.toString()).put("expiresAt", now - 1)))
    assertFalse(store.active(JSONObject(live.toString()).put("expiresElapsed", 0)))
    assertFalse(store.active(JSONObject(live.toString()).put("boot", store.boot() + 1)))
    assertFalse(store.active(null))
  }

  @Test
  fun queuedReplyPastItsApprovalWindowBecomesADraftForReview() {
    car.enable()
    // Offline, the reply is kept as a draft and no work is scheduled.
    car.network(false)
    val nonce = car.state.getJSONObject("actions").let { a -> a.keys().asSequence().first { a.getJSONObject(it).getString("type") == "reply" } }
    // Offline, queueAction returns false and files the reply under its nonce as a journal entry
    // flagged needsReview.
    assertFalse(MenshinCarMessaging.queueAction(car.context, nonce, "reply", "Later"))
    assertTrue(journal().single().getBoolean("needsReview"))
    // A queued reply whose window has passed is never sent; it becomes a draft needing review.
    MenshinCarStore(car.context).transaction { state ->
      state.getJSONObject("journal").getJSONObject(nonce).put("status", "queued").put("needsReview", false).put("queueExpiresAt", 1)
    }
    car.network(true)
    MenshinCarMessaging.executeQueued(car.context, nonce, "reply")
    assertEquals("failed", journal().single().getString("status"))
    assertTrue(journal().single().getBoolean("needsReview"))
    assertTrue(messages(grace()).none { it["direction"] == "outgoing" })
    // A failed reply awaiting review still counts as pending, unlike the sent reply in the earlier
    // test, which left 0.
    assertEquals(1, MenshinCarMessaging.status(car.context).getInt("pendingReplyCount"))
  }

  @Test
  fun inboxThatDoesNotMatchTheSessionIsRefused() {
    val session = car.session()
    assertFails("The car inbox account changed. Enable it again while parked.") {
      MenshinCarMessaging.configure(car.context, JSONObject(session.toString()).put("userId", "someone-else"))
    }
    assertFails("The scoped car credential is invalid.") {
      MenshinCarMessaging.configure(car.context, JSONObject(session.toString()).put("token", "car_short"))
    }
    assertFails("Use the verified HTTPS mobile backend address.") {
      MenshinCarMessaging.configure(car.context, JSONObject(session.toString()).put("baseUrl", "http://localhost:1"))
    }
    // None of the three refusals stored a session.
    assertFalse(car.state.has("session"))
  }

  private fun assertFails(message: String, action: () -> Unit) {
    // fail() throws an AssertionError, which is not an Exception, so it escapes the catch below
    // and the test fails when no error is raised.
    try {
      action()
      fail("Expected: $message")
    } catch (error: Exception) {
      assertEquals(message, error.message)
    }
  }
}
