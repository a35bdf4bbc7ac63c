/*
 * Checks the app's startup under Robolectric. Each test launches MainActivity through launchApp,
 * whose onCreate starts the stubbed React host, and then checks three things: the host's context
 * and modules, configuration changes reaching listeners registered with
 * ApplicationLifecycleDispatcher, and how a back press behaves at the SDK level set by onSdk.
 */
package com.fenratia.app

import android.content.res.Configuration
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.fenratia.app.bt.SensitBTModule
import com.fenratia.app.downloads.DownloadsModule
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ApplicationLifecycleListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Test
    fun startCreatesModulesThroughTheHost() {
        val activity = launchApp().get()
        assertEquals(R.style.AppTheme, activity.themeResId)
        assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
        assertTrue(module<Any>("SensitBT") is SensitBTModule)
        assertTrue(module<Any>("AgroDownloads") is DownloadsModule)
        assertEquals(activity, reactContext().currentActivity)

        val seen = mutableListOf<Configuration>()
        val listener = object : ApplicationLifecycleListener {
            override fun onConfigurationChanged(newConfig: Configuration) { seen += newConfig }
        }
        // The listener is removed right after the single onConfigurationChanged call and before
        // the assertion, so it is no longer registered with the dispatcher even if the assertion
        // below fails.
        ApplicationLifecycleDispatcher.listeners += listener
        val config = Configuration().apply { orientation = Configuration.ORIENTATION_LANDSCAPE }
        RuntimeEnvironment.getApplication().onConfigurationChanged(config)
        ApplicationLifecycleDispatcher.listeners -= listener
        assertEquals(listOf(config), seen)
    }

    @Test
    fun backPressMovesTaskBackOnAndroid11AndBelow() {
        val activity = launchApp().get()
        // onSdk fakes Android 11 only while the press runs and then restores the level, so later
        // tests see Robolectric's own SDK level again.
        onSdk(30) { activity.onBackPressed() }
        assertFalse(activity.isFinishing)
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun backPressFinishesOnNewerAndroid() {
        val activity = launchApp().get()
        // With no onSdk, the press runs at Robolectric's configured SDK level, which this test
        // expects to be above 30. The activity then finishes instead of moving its task back.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
