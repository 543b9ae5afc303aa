/*
 * Launches the whole app with the documents left unaccepted. It then checks that the router's only
 * controller is TermsAcceptController, that the terms button exists and that the sessions list
 * view is visible.
 */
package app

import android.view.View
import com.passportparking.mobile.motu.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import termsaccept.TermsAcceptController

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherOpensTheTermsWhileDocumentsAreUnaccepted() {
        val activity = launchApp(termsAccepted = false).get()
        idle()

        assertEquals(TermsAcceptController::class.java, activity.router.backstack.single().controller.javaClass)
        assertNotNull(activity.findViewById<View>(R.id.termsButton))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.sessionsList).visibility)
    }
}
