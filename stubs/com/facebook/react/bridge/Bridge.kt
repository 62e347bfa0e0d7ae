// Stand-in for React Native's bridge types: plain JVM maps and arrays in place of the native ones,
// and the module types that JavaScript reaches by name.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

annotation class ReactMethod

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, throwable: Throwable?)
}

interface NativeModule {
  fun getName(): String
}

abstract class ReactContextBaseJavaModule(reactContext: ReactApplicationContext) : NativeModule

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  internal val nativeModules = LinkedHashMap<String, NativeModule>()

  fun getNativeModule(name: String): NativeModule? = nativeModules[name]
}

class WritableMap : LinkedHashMap<String, Any?>() {
  fun putDouble(key: String, value: Double) = put(key, value)

  fun putBoolean(key: String, value: Boolean) = put(key, value)

  fun putString(key: String, value: String?) = put(key, value)

  fun putNull(key: String) = put(key, null)
}

class WritableArray : ArrayList<Any?>() {
  fun pushMap(map: WritableMap?) = add(map)
}

object Arguments {
  fun createMap() = WritableMap()

  fun createArray() = WritableArray()
}
