// Stand-in for Expo's ReactActivityDelegateWrapper: hands each call on to the delegate it wraps.
package expo.modules

import android.app.Activity
import android.os.Bundle
import com.facebook.react.ReactActivityDelegate

/**
 * isNewArchitectureEnabled is ignored, and no Expo lifecycle listeners run around the delegate's
 * calls.
 */
class ReactActivityDelegateWrapper(activity: Activity, isNewArchitectureEnabled: Boolean, val delegate: ReactActivityDelegate) :
    ReactActivityDelegate(activity, null) {
    override fun getMainComponentName() = delegate.getMainComponentName()

    override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)
}
