// Stand-in for React Native's default delegate and new-architecture flag; the stand-in host has one
// architecture only.
package com.facebook.react.defaults

import android.app.Activity

import com.facebook.react.ReactActivityDelegate

open class DefaultReactActivityDelegate(
  activity: Activity,
  mainComponentName: String,
  fabricEnabled: Boolean,
) : ReactActivityDelegate(activity, mainComponentName)

object DefaultNewArchitectureEntryPoint {
  val fabricEnabled: Boolean = false
}
