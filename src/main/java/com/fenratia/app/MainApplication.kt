/*
 * Sets up the application's React host with the autolinked packages plus the SensitBT and
 * Downloads native packages. On create it sets the new-architecture release level, loads React
 * Native, and then tells Expo that the application was created. Configuration changes are also
 * forwarded to Expo's lifecycle dispatcher.
 */
package com.fenratia.app

import android.app.Application
import android.content.res.Configuration
import com.fenratia.app.bt.SensitBTPackage
import com.fenratia.app.downloads.DownloadsPackage
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {

  /**
   * Built lazily on first access and reused afterwards, so the package list is assembled only
   * once.
   */
  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.apply {
          // Added by hand to the autolinked list so that JavaScript can reach the SensitBT module.
          add(SensitBTPackage())
          add(DownloadsPackage())
        },
    )
  }

  override fun onCreate() {
    super.onCreate()
    // "stable".uppercase() gives "STABLE", which valueOf resolves; if the string names no
    // constant, the catch falls back to STABLE.
    DefaultNewArchitectureEntryPoint.releaseLevel = try {
      ReleaseLevel.valueOf("stable".uppercase())
    } catch (_: IllegalArgumentException) {
      ReleaseLevel.STABLE
    }
    ReactNativeApplicationEntryPoint.loadReactNative(this)
    // Runs after React Native is loaded, so Expo listeners are notified only once loading has been
    // requested.
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
