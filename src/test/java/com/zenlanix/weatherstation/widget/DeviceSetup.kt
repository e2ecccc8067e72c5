/*
 * Prepares each widget test's process before anything else runs. It resets the start-up and
 * WorkManager singletons and then creates the start-up provider, which initializes WorkManager
 * again. Finally it strips the intent filters from the widget receivers.
 */
package com.zenlanix.weatherstation.widget

import android.content.IntentFilter
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import org.robolectric.util.ReflectionHelpers

/**
 * Makes the test's device behave as a phone does for the widgets. The app runs in its main
 * process, where WorkManager runs work. At the process start the manifest's start-up provider
 * initializes WorkManager: Robolectric creates providers only when first asked for and keeps the
 * start-up and WorkManager singletons from one test to the next.
 * A phone delivers an explicit broadcast to its component alone: Robolectric also to every
 * receiver whose filter names the action, so the providers keep no filter here.
 */
internal fun setUpDevice() {
    val app = RuntimeEnvironment.getApplication()
    // Set before the provider runs, so start-up sees the app's own process name.
    ShadowApplication.setProcessName(app.applicationInfo.processName)
    // The three singletons must be null before setupContentProvider, or the provider would reuse
    // the previous test's AppInitializer and WorkManager.
    ReflectionHelpers.setStaticField(AppInitializer::class.java, "sInstance", null)
    ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDelegatedInstance", null)
    ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDefaultInstance", null)
    Robolectric.setupContentProvider(InitializationProvider::class.java, "com.zenlanix.weatherstation.androidx-startup")
    // An empty filter means a broadcast naming only an action no longer reaches every widget type.
    shadowOf(app).registeredReceivers
        .filter { it.broadcastReceiver is AbstractWidget }
        .forEach { it.intentFilter = IntentFilter() }
}
