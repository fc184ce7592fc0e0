/*
 * Exposes SkyMarUpdateModule to React Native as a native module and contributes no native views.
 */
package com.velvabex.skymar.update

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class SkyMarUpdatePackage : ReactPackage {
    override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> {
        // Each call builds a new module bound to the supplied application context.
        return listOf(SkyMarUpdateModule(context))
    }

    override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> {
        // An empty list adds no native UI components.
        return emptyList()
    }
}
