/*
 * Supplies DownloadsModule to React Native as this package's only native module, and contributes
 * no view managers.
 */
package com.fenratia.app.downloads

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class DownloadsPackage : ReactPackage {
  /**
   * Each call builds a new DownloadsModule bound to the given context.
   */
  override fun createNativeModules(ctx: ReactApplicationContext): List<NativeModule> =
      listOf(DownloadsModule(ctx))

  override fun createViewManagers(ctx: ReactApplicationContext): List<ViewManager<*, *>> =
      emptyList()
}
