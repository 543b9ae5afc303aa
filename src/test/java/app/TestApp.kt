package app

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.info.AppInfoProvider
import di.AppGraph
import di.Injector
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Runs what the main looper holds now: the server's answers. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Starts the app as the launcher does. Nothing signs in here, so the account flags are set as sign-in
 * would; data goes in through the server stand-in's own calls in setup, before the start.
 */
fun launchApp(
    loggedIn: Boolean = false,
    termsAccepted: Boolean = true,
    setup: (AppGraph) -> Unit = {}
): ActivityController<MainActivity> {
    val graph = Injector.init(ApplicationProvider.getApplicationContext<Application>())
    graph.preferences.edit().putBoolean(AppInfoProvider.KEY_LOGGED_IN, loggedIn).commit()
    if (termsAccepted) graph.server.acceptDocuments(graph.server.documents().map { it.id })
    setup(graph)
    return Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
}
