// Stand-in for React Native's ViewManager, a type only: nothing is rendered here.
package com.facebook.react.uimanager

abstract class ViewManager<T, C>
