// Stand-in for React Native's DefaultNewArchitectureEntryPoint: there is no Fabric renderer here.
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
    val fabricEnabled = false
}
