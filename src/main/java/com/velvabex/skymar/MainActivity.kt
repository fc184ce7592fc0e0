package com.velvabex.skymar

import android.os.Build
import android.os.Bundle

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    // Set the theme to AppTheme before onCreate.
    setTheme(R.style.AppTheme)
    // Passes null rather than savedInstanceState, so no saved state is restored into the recreated
    // activity.
    super.onCreate(null)
  }

  override fun invokeDefaultOnBackPressed() {
    // Build.VERSION_CODES.R is API 30, so this branch covers Android 11 and below.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      // On Android 11 and below, move the task to the back instead of finishing the activity.
      if (!moveTaskToBack(false)) {
        super.invokeDefaultOnBackPressed()
      }
    } else {
      super.invokeDefaultOnBackPressed()
    }
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns a {@link DefaultReactActivityDelegate} wrapped by {@link ReactActivityDelegateWrapper}.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    // The DefaultReactActivityDelegate subclass is wrapped so Expo modules receive activity
    // lifecycle callbacks.
    return ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              DefaultNewArchitectureEntryPoint.fabricEnabled
          ){})
  }
}
