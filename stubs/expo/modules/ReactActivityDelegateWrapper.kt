// Stand-in for Expo's ReactActivityDelegateWrapper: hands everything to the delegate it wraps.
package expo.modules

import android.app.Activity
import android.os.Bundle

import com.facebook.react.ReactActivityDelegate

class ReactActivityDelegateWrapper(
  activity: Activity,
  isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  override val currentReactContext get() = delegate.currentReactContext

  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)
}
