// Stand-in for React Native's DefaultReactActivityDelegate.
package com.facebook.react.defaults

import android.app.Activity
import com.facebook.react.ReactActivityDelegate

/**
 * fabricEnabled is ignored here; React Native's delegate uses it to choose the Fabric renderer.
 */
open class DefaultReactActivityDelegate(activity: Activity, mainComponentName: String?, fabricEnabled: Boolean) :
    ReactActivityDelegate(activity, mainComponentName)
