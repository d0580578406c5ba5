package com.midetia

import android.app.Application
import androidx.work.Configuration
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.oney.WebRTCModule.WebRTCModulePackage

class MainApplication : Application(), ReactApplication, Configuration.Provider {
  override val reactNativeHost: ReactNativeHost =
    object : DefaultReactNativeHost(this) {
      // There is no autolinking here, so every package is listed.
      override fun getPackages(): List<ReactPackage> =
        listOf(MainReactPackage(), MentionDevicePackage(), WebRTCModulePackage())

      override fun getJSMainModuleName() = "index"

      override fun getUseDeveloperSupport() = false

      override val isNewArchEnabled = false
      override val isHermesEnabled = true
    }

  // No merged manifest starts WorkManager here, so the application configures it on first use.
  override val workManagerConfiguration: Configuration
    get() = Configuration.Builder().build()

  override fun onCreate() {
    super.onCreate()
    SoLoader.init(this, OpenSourceMergedSoMapping)
    MenshinCarPush.initializeIfConfigured(this)
  }
}
