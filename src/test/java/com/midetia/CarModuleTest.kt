/*
 * Tests the React Native bridge module for car messaging, reached as react.car on a ReactHarness,
 * against the CarFixture backend. Each call goes through react.call, which gives the module a
 * promise and returns the outcome's value, error and message. The local configure() puts a new
 * backend session through the module and fails the test if it is refused. Tests that trigger
 * revocation wait on MenshinCarMessaging.executor before checking the backend.
 */
package com.midetia

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CarModuleTest {
  private lateinit var car: CarFixture
  private lateinit var react: ReactHarness

  @Before fun setUp() {
    car = CarFixture()
    react = ReactHarness()
  }

  @After fun tearDown() {
    // The harness is closed before the fixture, the reverse of the order of creation.
    react.close()
    car.close()
  }

  private fun configure(channel: String = "menshin"): Pair<Map<String, Any?>, ReadableMap> {
    val session = car.backend.newSession(channel)
    // The backend's session map is converted to a ReadableMap, the form the bridge hands to the
    // module.
    val status = react.call { react.car.configure(readable(session) as ReadableMap, it) }
    // The rejection message becomes the assertion text, so a refused configure explains itself.
    assertNull(status.message, status.error)
    return session to status.value as ReadableMap
  }

  @Test
  fun configureThenStatus() {
    val (session, configured) = configure()
    assertTrue(configured.getBoolean("enabled"))
    val status = react.call { react.car.status(it) }.value as ReadableMap
    assertEquals(session["sessionId"], status.getString("sessionId"))
    // Numbers cross the bridge as doubles, hence getDouble with a zero delta.
    assertEquals(0.0, status.getDouble("pendingReplyCount"), 0.0)
  }

  @Test
  fun syncResolvesTheStatus() {
    configure()
    val status = react.call { react.car.sync(it) }.value as ReadableMap
    assertEquals("Inbox checked. Background checks are delayed, not instant push delivery.", status.getString("detail"))
  }

  @Test
  fun savedRepliesListsABusinessReply() {
    configure("business")
    MenshinCarMessaging.queueConversation(
      car.context, MenshinCarStore(car.context).snapshot().getJSONObject("session").getString("sessionId"),
      "conv-shop", "reply", "Ready at five")
    val replies = react.call { react.car.savedReplies("user-ada", car.backend.baseUrl, it) }.value as ReadableArray
    assertEquals(1, replies.size())
    val reply = replies.getMap(0)!!
    assertEquals("Ready at five", reply.getString("text"))
    assertEquals("accepted", reply.getString("status"))
    assertFalse(reply.getBoolean("needsReview"))
  }

  @Test
  fun disableRevokesTheSessionAtTheBackend() {
    val (session) = configure()
    val status = react.call { react.car.disable(it) }.value as ReadableMap
    assertFalse(status.getBoolean("enabled"))
    // Blocks until an empty task on the shared executor completes, as a barrier before asking the
    // backend whether the token was revoked.
    MenshinCarMessaging.executor.submit {}.get()
    assertTrue(car.backend.revoked(session["token"] as String))
  }

  @Test
  fun clearDataRevokesAndForgetsSavedReplies() {
    val (session) = configure("business")
    MenshinCarMessaging.queueConversation(
      car.context, session["sessionId"] as String, "conv-shop", "reply", "Ready at five")
    react.call { react.car.clearData(it) }
    MenshinCarMessaging.executor.submit {}.get()
    assertTrue(car.backend.revoked(session["token"] as String))
    // Clearing data also removes the whole journal from stored state.
    assertFalse(car.state.has("journal"))
  }

  @Test
  fun pushTokenIsUnconfigured() {
    val token = react.call { react.car.pushToken(it) }.value as ReadableMap
    assertFalse(token.getBoolean("configured"))
  }

  @Test
  fun configureInTheBackgroundIsRefused() {
    // Pausing the screen puts the app in the background, where configure is refused.
    react.screen.pause()
    val refused = react.call { react.car.configure(readable(car.backend.newSession("menshin")) as ReadableMap, it) }
    assertEquals("Open and unlock Menshin to enable car messaging while parked.", refused.message)
  }
}
