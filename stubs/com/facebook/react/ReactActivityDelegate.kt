// Stand-in for React Native's ReactActivityDelegate: starts the app's React host and gives the
// activity a plain root view (nothing is rendered).
package com.facebook.react

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout

open class ReactActivityDelegate(private val activity: Activity, private val mainComponentName: String?) {
    open fun getMainComponentName(): String? = mainComponentName

    open fun onCreate(savedInstanceState: Bundle?) {
        (activity.application as ReactApplication).reactNativeHost.reactContext
        activity.setContentView(FrameLayout(activity))
    }
}
