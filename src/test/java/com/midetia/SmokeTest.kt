package com.midetia

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
  @Test
  fun platformState() {
    val harness = ReactHarness()
    val state = harness.call { harness.device.getPlatformState(it) }
    assertEquals(null, state.error)
    println(state.value)
    harness.close()
  }
}
