// Stand-in for React Native's ReactApplicationContext. The JavaScript side is not here: the events
// that it would receive through RCTDeviceEventEmitter are kept, in order, in [events].
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import java.util.Collections

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
    private var modules: List<NativeModule>? = null
    val events: MutableList<Pair<String, Any?>> = Collections.synchronizedList(mutableListOf())

    fun start(nativeModules: List<NativeModule>) { modules = nativeModules }

    fun hasActiveReactInstance() = modules != null

    fun <T : NativeModule> getNativeModule(type: Class<T>): T? = modules?.filterIsInstance(type)?.firstOrNull()

    /**
     * Only RCTDeviceEventEmitter or a supertype survives the cast; React Native serves any
     * registered JavaScript module type.
     */
    fun <T> getJSModule(type: Class<T>): T = type.cast(object : RCTDeviceEventEmitter {
        override fun emit(eventName: String, data: Any?) { events += eventName to data }
    })
}
