// Stand-in for React Native's ReactActivityDelegate: loads the main component in the application's
// React Native host and shows a plain root view that names it.
package com.facebook.react

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

import com.facebook.react.bridge.ReactApplicationContext

open class ReactActivityDelegate(private val activity: Activity, val mainComponentName: String?) {
  private var reactContext: ReactApplicationContext? = null
  open val currentReactContext: ReactApplicationContext? get() = reactContext

  open fun onCreate(savedInstanceState: Bundle?) {
    reactContext = (activity.application as ReactApplication).reactNativeHost.reactContext
    activity.setContentView(TextView(activity).apply { text = mainComponentName })
  }
}
