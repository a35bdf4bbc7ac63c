/*
 * Stand-in for React Native's ReactActivityDelegate: starts the application's React host when
 * the activity is created and makes the resumed activity the context's current activity.
 */
package com.facebook.react

import android.os.Bundle

open class ReactActivityDelegate(private val activity: ReactActivity?, mainComponentName: String?) {

  private val reactHost: ReactHost?
    get() = (activity?.application as? ReactApplication)?.reactHost

  open fun onCreate(savedInstanceState: Bundle?) {
    reactHost?.start()
  }

  open fun onResume() {
    reactHost?.onHostResume(activity)
  }

  open fun onDestroy() {
    reactHost?.onHostDestroy(activity)
  }

  /** The JavaScript side registers no back handler, so the press goes back to the activity. */
  open fun onBackPressed(): Boolean {
    activity?.invokeDefaultOnBackPressed() ?: return false
    return true
  }
}
