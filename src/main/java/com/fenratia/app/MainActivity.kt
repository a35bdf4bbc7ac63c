/*
 * Hosts the React Native root component named "main" in an Android activity. The default delegate,
 * with Fabric switched on or off by the new-architecture entry point, is wrapped so Expo modules
 * see the activity's lifecycle. On Android R and older, the back action sends the task to the
 * background instead of finishing the activity.
 */
package com.fenratia.app

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    // The theme is set before super.onCreate so it applies before any views are created.
    setTheme(R.style.AppTheme)
    // Passing null ignores any saved instance state, so the activity starts fresh instead of
    // restoring its previous view state.
    super.onCreate(null)
  }

  /**
   * Must match the name under which the JavaScript bundle registers its root component.
   */
  override fun getMainComponentName(): String = "main"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
    ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              DefaultNewArchitectureEntryPoint.fabricEnabled
          ){})

  /**
    * On Android R and below, moves the root activity to the background
    * instead of finishing it.
    */
  override fun invokeDefaultOnBackPressed() {
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
          // moveTaskToBack returns false when this activity is not the task root, and then the
          // default back handling runs instead.
          if (!moveTaskToBack(false)) {
              super.invokeDefaultOnBackPressed()
          }
          // Returns so the default handler below is not run a second time on older versions.
          return
      }
      super.invokeDefaultOnBackPressed()
  }
}
