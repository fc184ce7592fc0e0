/*
 * Launches MainActivity under Robolectric and checks what it is built from: its manifest and
 * runtime themes, the Expo wrapper around the default React delegate, the update module the host
 * creates with its constants, and the back press on either side of Android 11.
 */
package com.velvabex.skymar

import android.os.Build

import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.velvabex.skymar.update.SkyMarUpdateModule

import expo.modules.ReactActivityDelegateWrapper

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

  @Test fun launchStartsMainWithTheUpdateModule() {
    val activity = launch()
    // The manifest entry names the splash theme while the running activity reports AppTheme, so
    // the theme has been switched by the time setup ends.
    assertEquals(R.style.Theme_App_SplashScreen, activity.packageManager.getActivityInfo(activity.componentName, 0).theme)
    assertEquals(R.style.AppTheme, activity.themeResId)
    val wrapper = activity.reactActivityDelegate as ReactActivityDelegateWrapper
    assertTrue(wrapper.delegate is DefaultReactActivityDelegate)
    assertEquals("main", wrapper.getMainComponentName())
    val host = (activity.application as MainApplication).reactNativeHost
    val module = host.reactContext.getNativeModule(SkyMarUpdateModule::class.java)!!
    assertEquals("SkyMarUpdate", module.getName())
    // Version code 6 is one below the release the module test serves, and sdkVersion is the
    // device's own level.
    assertEquals(mapOf("versionCode" to 6, "sdkVersion" to Build.VERSION.SDK_INT), module.getConstants())
  }

  @Test fun backOnAndroid11AndBelowMovesTheTaskToBack() {
    val sdk = Build.VERSION.SDK_INT
    // R is API 30, Android 11; the finally block puts the real level back so later tests don't run
    // under it.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      val activity = launch()
      activity.onBackPressed()
      assertTrue(shadowOf(activity).isTaskMovedToBack)
      assertFalse(activity.isFinishing)
    } finally { ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk) }
  }

  @Test fun backOnNewerAndroidFinishes() {
    // Runs at the runner's own SDK level, which has to be above R for finishing to be expected.
    val activity = launch()
    activity.onBackPressed()
    assertFalse(shadowOf(activity).isTaskMovedToBack)
    assertTrue(activity.isFinishing)
  }
}
