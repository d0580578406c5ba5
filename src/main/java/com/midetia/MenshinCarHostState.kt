package com.midetia

/**
 * What the phone side knows of the car host: whether a car session is connected, who hears of
 * its activation, and which shown car screen redraws when the inbox changes.
 */
object MenshinCarHostState {
  @Volatile
  var connected = false
  var onActivated: (() -> Unit)? = null
  @Volatile
  var onInboxChanged: (() -> Unit)? = null

  fun inboxChanged() {
    onInboxChanged?.invoke()
  }
}
