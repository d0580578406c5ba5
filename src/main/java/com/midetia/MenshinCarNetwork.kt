package com.midetia

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object MenshinCarNetwork {
  /** True only when the active network has Internet and Android has validated it. */
  fun validated(context: Context): Boolean {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val capabilities = manager.getNetworkCapabilities(manager.activeNetwork ?: return false) ?: return false
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
      capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
  }
}
