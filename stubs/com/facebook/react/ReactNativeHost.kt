// Stand-in for React Native's application host: the host builds the React context over the
// application once, with the native modules of its packages kept by name.
package com.facebook.react

import android.app.Application

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
}

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}

abstract class ReactNativeHost(private val application: Application) {
  protected abstract fun getPackages(): List<ReactPackage>

  val reactContext: ReactApplicationContext by lazy {
    ReactApplicationContext(application).also { context ->
      getPackages().flatMap { it.createNativeModules(context) }.forEach { context.nativeModules[it.getName()] = it }
    }
  }
}
