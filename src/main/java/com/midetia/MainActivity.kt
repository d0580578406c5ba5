package com.midetia

import com.facebook.react.ReactActivity

class MainActivity : ReactActivity() {
  override fun getMainComponentName() = "Menshin"

  /** Audio and car activation are allowed only while this activity is in the foreground. */
  override fun onResume() {
    MentionListeningSession.foreground = true
    super.onResume()
  }

  override fun onPause() {
    MentionListeningSession.foreground = false
    super.onPause()
  }
}
