package com.fenratia.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's start, run under Robolectric: `mvn -q test -Dtest=AppStart` (see README). */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val activity = launchApp().get()
        println("Theme applied: ${activity.resources.getResourceEntryName(activity.themeResId)}")
        println("Native modules: ${reactContext().nativeModules.map { it.getName() }}")
    }
}
