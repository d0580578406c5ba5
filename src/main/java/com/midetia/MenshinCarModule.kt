package com.midetia

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import org.json.JSONArray
import org.json.JSONObject

/**
 * Car messaging for the JavaScript: each call runs off the main thread and resolves the JSON that
 * MenshinCarMessaging returns, or rejects with the thrown message.
 */
class MenshinCarModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  override fun getName() = "MenshinCar"

  init {
    MenshinCarPush.onTokenChanged = {
      if (context.hasActiveReactInstance()) {
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          .emit("MenshinCarPushTokenChanged", Arguments.createMap())
      }
    }
  }

  private fun background(promise: Promise, action: () -> Any?) {
    Thread {
      try {
        promise.resolve(writable(action()))
      } catch (error: Exception) {
        promise.reject("CAR", error.message, error)
      }
    }.start()
  }

  @ReactMethod
  fun configure(input: ReadableMap, promise: Promise) = background(promise) {
    MenshinCarMessaging.configure(context, JSONObject(input.toHashMap()))
  }

  @ReactMethod
  fun sync(promise: Promise) = background(promise) { MenshinCarMessaging.sync(context) }

  @ReactMethod
  fun status(promise: Promise) = background(promise) { MenshinCarMessaging.status(context) }

  @ReactMethod
  fun disable(promise: Promise) = background(promise) {
    val old = MenshinCarMessaging.disableLocal(context)
    MenshinCarMessaging.executor.execute { MenshinCarMessaging.revoke(old) }
    MenshinCarMessaging.status(context)
  }

  @ReactMethod
  fun clearData(promise: Promise) = background(promise) {
    val old = MenshinCarMessaging.clearData(context)
    MenshinCarMessaging.executor.execute { MenshinCarMessaging.revoke(old) }
    MenshinCarMessaging.status(context)
  }

  @ReactMethod
  fun savedReplies(accountId: String, baseUrl: String, promise: Promise) = background(promise) {
    MenshinCarMessaging.savedReplies(context, accountId, baseUrl)
  }

  @ReactMethod
  fun pushToken(promise: Promise) {
    Thread {
      MenshinCarPush.token(
        context,
        { promise.resolve(writable(it)) },
        { promise.reject("CAR_PUSH", "Car push is unavailable. Open Menshin with car messaging enabled and try again.") },
      )
    }.start()
  }

  @ReactMethod
  fun addListener(eventName: String) = Unit

  @ReactMethod
  fun removeListeners(count: Double) = Unit

  override fun invalidate() {
    MenshinCarPush.onTokenChanged = null
    super.invalidate()
  }

  private fun writable(value: Any?): Any? = when (value) {
    is JSONObject -> map(value)
    is JSONArray -> array(value)
    else -> value
  }

  private fun map(value: JSONObject): WritableMap = Arguments.createMap().apply {
    for (key in value.keys()) {
      when (val item = value.opt(key)) {
        is JSONObject -> putMap(key, map(item))
        is JSONArray -> putArray(key, array(item))
        is Boolean -> putBoolean(key, item)
        is Number -> putDouble(key, item.toDouble())
        is String -> putString(key, item)
        else -> putNull(key)
      }
    }
  }

  private fun array(value: JSONArray): WritableArray = Arguments.createArray().apply {
    for (index in 0 until value.length()) {
      when (val item = value.opt(index)) {
        is JSONObject -> pushMap(map(item))
        is JSONArray -> pushArray(array(item))
        is Boolean -> pushBoolean(item)
        is Number -> pushDouble(item.toDouble())
        is String -> pushString(item)
        else -> pushNull()
      }
    }
  }
}
