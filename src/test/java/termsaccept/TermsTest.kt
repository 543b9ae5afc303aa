package termsaccept

import android.view.View
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.TextView
import app.MainActivity
import app.idle
import app.info.AppInfoProvider
import app.launchApp
import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.motu.R
import di.Injector
import document.DocumentArgs
import document.DocumentViewer
import document.DocumentViewerController
import getstarted.AlternateGetStartedController
import getstarted.EmailGetStartedController
import io.parking.core.ui.widgets.LoadingButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import util.CoroutineContextProvider
import util.TermsFlagStore

@RunWith(RobolectricTestRunner::class)
class TermsTest {
    private val graph get() = Injector.graph
    private fun start(loggedIn: Boolean = false, vararg keys: String) =
        launchApp(loggedIn, termsAccepted = false) { g -> keys.forEach { g.preferences.edit().putBoolean(it, true).commit() } }
    private fun MainActivity.top() = router.backstack.last().controller
    private fun MainActivity.web() = top().view!!.findViewById<WebView>(R.id.webView)
    private fun MainActivity.acceptBtn() = findViewById<LoadingButton>(R.id.acceptButton)
    private fun MainActivity.title() = findViewById<TextView>(R.id.titleText).text.toString()
    private fun MainActivity.accept() { acceptBtn().button!!.performClick(); idle() }
    private fun MainActivity.scrollToEnd() { web().scrollTo(0, 1); idle() }
    private fun content(type: String) = graph.server.documents().first { it.type == type }.content

    // Not logged in: each link opens the viewer with the document's content; no content -> the asset.
    @Test
    fun linksOpenViewer() {
        val a = start().get()
        a.findViewById<View>(R.id.termsButton).performClick(); idle()
        assertTrue(a.top() is DocumentViewerController)
        assertEquals(content("Terms of Service"), shadowOf(a.web()).lastLoadDataWithBaseURL.data)
        a.router.handleBack(); idle()
        a.findViewById<View>(R.id.privacyPolicyButton).performClick(); idle()
        assertEquals(content("Privacy Policy"), shadowOf(a.web()).lastLoadDataWithBaseURL.data)
        DocumentViewer.show(a.router, DocumentArgs.create(url = "terms.html")); idle()
        assertEquals("file:///android_asset/terms.html", shadowOf(a.web()).lastLoadedUrl)
    }

    // Accept with nothing pending: the held ids reach the server, the home shows, a second start skips the terms.
    @Test
    fun acceptSendsIdsAndGoesHome() {
        val a = start().get()
        a.accept()
        assertFalse(a.router.hasRootController())
        assertTrue(graph.server.unacceptedDocuments().isEmpty())
        assertFalse(launchApp(termsAccepted = false).get().router.hasRootController())
    }

    // Get-started pending: the stored type picks the email or alternate screen and nothing is sent.
    @Test
    fun getStartedPendingOpensStoredType() {
        val a = start(false, AppInfoProvider.KEY_GET_STARTED_PENDING).get()
        a.accept()
        assertTrue(a.top() is TermsAcceptController)
        for ((type, screen) in listOf("EMAIL" to EmailGetStartedController::class, "PHONE" to AlternateGetStartedController::class)) {
            a.router.setRoot(RouterTransaction.with(TermsAcceptController.newInstance(getStartedType = type))); idle()
            a.accept()
            assertEquals(screen.java, a.top().javaClass)
        }
        assertEquals(2, graph.server.unacceptedDocuments().size)
    }

    // Logged in: the terms review shows the terms, accept disabled until the page can't scroll further.
    @Test
    fun termsReviewEnablesAcceptAtEnd() {
        val a = start(true).get()
        assertEquals(a.getString(R.string.terms_of_use), a.title())
        assertEquals(content("Terms of Service"), shadowOf(a.web()).lastLoadDataWithBaseURL.data)
        assertFalse(a.acceptBtn().button!!.isEnabled)
        a.scrollToEnd()
        assertTrue(a.acceptBtn().button!!.isEnabled)
    }

    // Accepting the terms stores the flag and shows the privacy review with the toolbar; its accept sends and goes home.
    @Test
    fun acceptTermsShowsPrivacy() {
        val a = start(true).get()
        a.scrollToEnd(); a.accept()
        assertTrue(TermsFlagStore(graph.preferences).read())
        assertEquals(a.getString(R.string.privacy_policy), a.title())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.toolbar).visibility)
        assertEquals(content("Privacy Policy"), shadowOf(a.web()).lastLoadDataWithBaseURL.data)
        assertEquals(2, graph.server.unacceptedDocuments().size)
        a.scrollToEnd(); a.accept()
        assertFalse(a.router.hasRootController())
        assertTrue(graph.server.unacceptedDocuments().isEmpty())
    }

    // Linked account: accepting the terms sends the acceptance and proceeds home.
    @Test
    fun linkedAcceptSendsAndGoesHome() {
        val a = start(true, AppInfoProvider.KEY_ACCOUNT_LINKED).get()
        a.scrollToEnd(); a.accept()
        assertFalse(a.router.hasRootController())
        assertTrue(graph.server.unacceptedDocuments().isEmpty())
    }

    // Leaving the privacy screen clears the flag and returns to the terms screen.
    @Test
    fun leavingPrivacyReturnsToTerms() {
        val c = start(true)
        val a = c.get()
        a.scrollToEnd(); a.accept()
        c.pause().stop(); idle()
        assertFalse(TermsFlagStore(graph.preferences).read())
        c.start().resume(); idle()
        assertEquals(a.getString(R.string.terms_of_use), a.title())
        assertEquals(View.GONE, a.findViewById<View>(R.id.toolbar).visibility)
    }

    // Unaccepted terms stay: the privacy review's arrow returns to the terms review; system back leaves the app.
    @Test
    fun backKeepsTerms() {
        val a = start(true).get()
        a.scrollToEnd(); a.accept()
        val bar = a.findViewById<MaterialToolbar>(R.id.toolbar)
        (0 until bar.childCount).map(bar::getChildAt).first { it is ImageButton }.performClick(); idle()
        assertEquals(a.getString(R.string.terms_of_use), a.title())
        a.onBackPressed(); idle()
        assertTrue(a.top() is TermsAcceptController)
        assertTrue(a.isFinishing)
    }

    // Initial screen: not logged in -> links; logged in -> privacy only with the flag and no linked account.
    @Test
    fun initialScreenRules() {
        launchApp()
        val p = graph.preferences
        fun screen(loggedIn: Boolean, flag: Boolean, linked: Boolean): DocumentScreen? {
            p.edit().putBoolean(AppInfoProvider.KEY_LOGGED_IN, loggedIn).putBoolean(AppInfoProvider.KEY_ACCOUNT_LINKED, linked).commit()
            TermsFlagStore(p).write(flag)
            return TermsAcceptViewModel(graph.termsRepository, CoroutineContextProvider(), p, graph.appInfoProvider).viewState.value?.screen
        }
        assertEquals(DocumentScreen.DEFAULT_DOCUMENTS_SCREEN, screen(false, true, false))
        assertEquals(DocumentScreen.PRIVACY_POLICY_SCREEN, screen(true, true, false))
        assertEquals(DocumentScreen.TERMS_AND_CONDITIONS_SCREEN, screen(true, true, true))
        assertEquals(DocumentScreen.TERMS_AND_CONDITIONS_SCREEN, screen(true, false, false))
    }
}
