/* Stand-ins for React Native's default activity delegate and new-architecture entry point. */
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  val fabricEnabled: Boolean = true

  /** Set by the application before React Native loads. */
  lateinit var releaseLevel: ReleaseLevel
}

open class DefaultReactActivityDelegate(
    activity: ReactActivity,
    mainComponentName: String?,
    fabricEnabled: Boolean = false,
) : ReactActivityDelegate(activity, mainComponentName)
