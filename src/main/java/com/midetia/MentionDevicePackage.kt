/*
 * Registers native modules with React Native: no view managers, and a new MentionDeviceModule and
 * MenshinCarModule for each application context.
 */
package com.midetia

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class MentionDevicePackage : ReactPackage {
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
      emptyList()

  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(MentionDeviceModule(reactContext), MenshinCarModule(reactContext))
}
