/*
 * Builds the walk location module for a React context.
 */
package com.lorvivia.doghealthjournal

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/**
 * Registers MarkyWalkLocationModule with the React Native host.
 */
class MarkyWalkLocationPackage : ReactPackage {
  /**
   * ReactNativeHost calls this once, when its lazy reactContext is first read.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(MarkyWalkLocationModule(reactContext))
}
