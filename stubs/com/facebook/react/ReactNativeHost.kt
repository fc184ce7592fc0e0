// Stand-in for React Native's ReactNativeHost: on first use it creates the React context and the
// native modules of every package it lists.
package com.facebook.react

import android.app.Application
import com.facebook.react.bridge.ReactApplicationContext

abstract class ReactNativeHost(private val application: Application) {
    protected abstract fun getPackages(): List<ReactPackage>

    /**
     * Built synchronously on first read; React Native builds its context in the background.
     */
    val reactContext: ReactApplicationContext by lazy {
        ReactApplicationContext(application).apply { start(getPackages().flatMap { it.createNativeModules(this) }) }
    }
}
