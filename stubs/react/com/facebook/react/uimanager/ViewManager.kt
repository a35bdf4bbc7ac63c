/* Stand-in for React Native's ViewManager; no view managers are used here. */
package com.facebook.react.uimanager

abstract class ViewManager<T, C>
