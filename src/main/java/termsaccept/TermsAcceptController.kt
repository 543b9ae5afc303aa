/*
 * Runs the screens where a user reads and accepts the terms of service and privacy policy, then
 * sends them on to the next step. The view model's viewState picks one of three screens, and
 * onViewStateChanged swaps a matching layout scene into sceneRoot. Each emission of the documents
 * LiveData passes through onDocumentsLoaded. It stores the list in viewModel.documents, rebinds
 * the accept button, and either wires the document links or loads one document into the WebView.
 * Accept clicks branch on the current screen: accepting the terms sets the stored flag and either
 * finishes or moves to the privacy policy, while the other screens finish or open a get-started
 * controller.
 */
package termsaccept

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.transition.Scene
import app.res.ViewIds
import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.motu.R
import io.parking.core.data.Resource
import io.parking.core.data.reObserve
import io.parking.core.data.termsconditions.TermsAndConditions
import io.parking.core.ui.widgets.AlphaButton
import io.parking.core.ui.widgets.LoadingButton
import java.io.IOException
import javax.inject.Inject
import navigation.NavigationHandler
import session.GetStartedType
import getstarted.AlternateGetStartedController
import getstarted.EmailGetStartedController
import di.Injector
import extensions.clicks
import extensions.showScene
import reactive.Subscription
import document.DocumentArgs
import document.DocumentViewer
import logging.Logger
import base.BaseScreenFragment
import termsaccept.TermsAcceptViewModel.DocumentAcceptViewState
import util.TermsFlagStore

class TermsAcceptController(args: Bundle) : BaseScreenFragment(args) {

    private var screenName: String = "login_terms_and_conditions"

    /**
     * Holds the accept-button click stream; bindAcceptButton disposes the old one before replacing
     * it, so repeated document emissions leave only one click subscription active.
     */
    private var clickSubscription: Subscription? = null

    /**
     * Filled by Injector.inject in onAttach; as a lateinit property, reading it before injection
     * throws UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var viewModel: TermsAcceptViewModel

    @Inject
    lateinit var navigationEventHandler: NavigationHandler

    /**
     * Kept as one instance so the same observer is registered with viewState in onAttach; every
     * emitted state goes to onViewStateChanged.
     */
    private val screenObserver: Observer<DocumentAcceptViewState> = Observer {
        onViewStateChanged(it)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        val toolbar = view.findViewById<MaterialToolbar>(ViewIds.toolbar)
        setupToolbar(toolbar, true)
        // Hidden at first; only the privacy policy screen makes it visible again, both here in
        // onDocumentsLoaded and in onViewStateChanged.
        toolbar.visibility = View.GONE

        // Seeds viewModel.documents with locally built terms and privacy documents; a later
        // non-empty repository emission replaces them in onDocumentsLoaded.
        viewModel.addDefaultDocuments(view)
        viewModel.observeDocuments().reObserve(
            this
        ) { resource -> onDocumentsLoaded(view, toolbar, resource) }
    }

    override fun getScreenName(): String = screenName

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_document_accept, container, false)
    }

    override fun onPause() {
        if (viewModel.viewState.value?.screen == DocumentScreen.PRIVACY_POLICY_SCREEN) {
            // Leaving the privacy policy screen clears the stored flag and returns to the terms screen
            TermsFlagStore(viewModel.sharedPreferences).write(false)
            viewModel.showTermsScreen()
        }
    }

    override fun onAttach() {
        super.onAttach()
        Injector.inject(this)

        // The view model's init has already set a value, so this observer gets the initial screen
        // as soon as the owner is active.
        viewModel.viewState.observe(this, screenObserver)
    }

    override fun onViewUnbound(view: View) {
        super.onViewUnbound(view)
        // Stops clicks from reaching onAcceptClicked once the view is unbound.
        clickSubscription?.dispose()
    }

    /**
     * Handles an empty list with an early return, so the seeded defaults stay in place. A null
     * data value instead replaces documents with an empty list, so loadDocument later finds no
     * match and falls back to the asset file, e.g. privacy.html.
     */
    private fun onDocumentsLoaded(
        view: View,
        toolbar: MaterialToolbar,
        resource: Resource<List<TermsAndConditions>>
    ) {

        // Nothing to do for an empty document list
        if (resource.data != null && resource.data?.isEmpty()!!) return

        // Keep a local copy for easy reference
        viewModel.documents = resource.data?.toMutableList() ?: mutableListOf()

        // Rebound on every emission, because the scene may have replaced the button since the last
        // one.
        bindAcceptButton(view)

        // Uses the screen current when the documents arrive; if viewState still holds no value,
        // the else branch does nothing.
        when (viewModel.viewState.value?.screen) {
            DocumentScreen.DEFAULT_DOCUMENTS_SCREEN -> {
                // Bind the links for the user to read the documents
                bindDocumentLinks(view)
            }
            DocumentScreen.TERMS_AND_CONDITIONS_SCREEN -> {
                loadDocument(TERMS_OF_SERVICE, "terms.html")
            }
            DocumentScreen.PRIVACY_POLICY_SCREEN -> {
                toolbar.visibility = View.VISIBLE
                loadDocument("Privacy Policy", "privacy.html")
            }
            else -> {
            }
        }

    }

    /**
     * Sends the ids of every document held in viewModel.documents, not only the one on screen;
     * navigation is skipped when the controller has no activity.
     */
    private fun finishAcceptance() {
        viewModel.acceptDocuments(viewModel.documents.map { it.id })
        // We finished accomplishing all actions > Proceed.
        activity?.let { navigationEventHandler.proceed(it) }
    }

    /**
     * Prefers document content from viewModel.documents and falls back to a bundled asset. The
     * scroll listener re-evaluates the accept button on every scroll, so reading to the end is
     * what enables it.
     */
    private fun loadDocument(name: String, file: String) {
        val webView = view?.findViewById<WebView>(R.id.webView)
        webView?.isHorizontalScrollBarEnabled = false// disable horizontal scrollbar

        webView?.setOnScrollChangeListener { scrollView, scrollX, scrollY, oldScrollX, oldScrollY ->
            updateAcceptButton(webView, scrollView, scrollX, scrollY, oldScrollX, oldScrollY) // Track user scrolling to enable the accept button
        }

        // With several documents of the same type, find returns the first one.
        val html = viewModel.documents.find { it.type == name }?.content

        // Load the document content if available, otherwise the locally stored HTML file.
        if (html != null) {
            // With a null base URL, relative links inside the HTML have nothing to resolve
            // against.
            webView?.loadDataWithBaseURL(null, html, "text/html; charset=utf-8", null, null)
        } else {
            try {
                webView?.loadUrl("file:///android_asset/$file") // Local Raw cache
            } catch (e: IOException) {
                Logger.d(e)
            }
        }
    }

    /**
     * Only webView is read here. canScrollVertically(1) is false at the bottom, or when the
     * content fits without scrolling, so the button turns on there and off again if the user
     * scrolls back up.
     */
    private fun updateAcceptButton(
        webView: WebView,
        scrollView: View,
        scrollX: Int,
        scrollY: Int,
        oldScrollX: Int,
        oldScrollY: Int
    ) {
        // Enable the accept button once the document can no longer scroll down
        val downwards = ScrollDirection.Downwards.direction
        view?.findViewById<LoadingButton>(ViewIds.acceptButton)?.isEnabled =
            !webView.canScrollVertically(downwards)
    }

    /**
     * A positive value asks canScrollVertically about scrolling down.
     */
    private enum class ScrollDirection(val direction: Int) {
        Downwards(1)
    }

    private fun bindAcceptButton(view: View) {
        clickSubscription?.dispose()
        clickSubscription = view.findViewById<LoadingButton>(ViewIds.acceptButton)?.button
            ?.clicks()?.subscribe { onAcceptClicked(it) }
    }

    /**
     * Example: a logged-in, unlinked user accepting the terms gets the flag set to true and moves
     * to the privacy policy; accepting that then opens get-started or finishes.
     */
    private fun onAcceptClicked(unit: Unit) {
        when (viewModel.viewState.value?.screen) {
            DocumentScreen.TERMS_AND_CONDITIONS_SCREEN -> {
                // Store that the terms have been accepted
                TermsFlagStore(viewModel.sharedPreferences).write(true)

                // 1. Terms has been reviewed > Check if user is a Linked Account > Else Proceed to accept Privacy Policy as well.
                if (viewModel.preferences.isAccountLinked()) {
                    finishAcceptance() // We finished accomplishing Terms
                } else {
                    viewModel.showPrivacyPolicy() // Show Privacy Policy
                }
            }

            // 2. Accept the documents shown
            DocumentScreen.PRIVACY_POLICY_SCREEN,
            DocumentScreen.DEFAULT_DOCUMENTS_SCREEN -> {
                // Logged for the privacy and default screens only, not for the terms review.
                analytics.logEvent("login_terms_and_conditions_accept")

                if (viewModel.preferences.isGetStartedPending()) {
                    goToGetStarted()
                } else {
                    finishAcceptance()
                }
            }

            else -> {
            }
        }
    }

    /**
     * With no stored type (null, or newInstance's empty default), nothing happens. The stored
     * string must be a GetStartedType constant name, or valueOf throws IllegalArgumentException.
     * Any type other than EMAIL opens the alternate controller.
     */
    private fun goToGetStarted() {
        args.getString(KEY_GET_STARTED_TYPE)?.takeIf { it.isNotEmpty() }
            ?.let { getStartedType ->
                val fbAvailable = args.getBoolean(KEY_FB_AVAILABLE)
                // fbAvailable is read from the arguments; Bundle.getBoolean yields false when the
                // key is absent.
                val fragment: BaseScreenFragment = if (GetStartedType.valueOf(getStartedType) == GetStartedType.EMAIL) {
                    EmailGetStartedController.newInstance(fbAvailable)
                } else {
                    AlternateGetStartedController.newInstance(fbAvailable)
                }

                // Pushes the new controller on top of this one rather than replacing it.
                router.pushController(RouterTransaction.with(fragment))
            }
    }

    /**
     * Types other than the two shown are ignored; if two documents share a type, the later one's
     * listener replaces the earlier one.
     */
    private fun bindDocumentLinks(view: View) {
        viewModel.documents.forEach {
            when (it.type) {
                "Privacy Policy" -> {
                    val button = view.findViewById<AlphaButton>(ViewIds.privacyPolicyButton)
                    button?.setOnClickListener { view -> openPrivacyPolicy(it, view) }
                }
                TERMS_OF_SERVICE -> {
                    val button = view.findViewById<AlphaButton>(ViewIds.termsButton)
                    button?.setOnClickListener { view -> openTerms(it, view) }
                }
            }
        }
    }

    /**
     * Passes in-memory content when present; otherwise it hands DocumentViewer the asset name.
     */
    private fun openPrivacyPolicy(document: TermsAndConditions, view: View) {
        analytics.logEvent("login_privacy_policy_selected")

        val html = document.content
        // Support initialising html content from memory as well
        val args = if (html != null) {
            DocumentArgs.create(content = html)
        } else {
            DocumentArgs.create(url = "privacy.html")
        }

        DocumentViewer.show(router, args)
    }

    /**
     * Same as openPrivacyPolicy, but for the terms document, with terms.html as the fallback.
     */
    private fun openTerms(document: TermsAndConditions, view: View) {
        analytics.logEvent("login_terms_selected")

        val html = document.content
        // Support initialising html content from memory as well
        val args = if (html != null) {
            DocumentArgs.create(content = html)
        } else {
            DocumentArgs.create(url = "terms.html")
        }

        DocumentViewer.show(router, args)
    }

    /**
     * Each state shows a new layout in sceneRoot. The review screens fill their views in the enter
     * action, which runs once the scene's layout is in place, so findViewById finds the new views.
     * The default screen has no enter action; its links are bound in onDocumentsLoaded.
     */
    private fun onViewStateChanged(viewState: DocumentAcceptViewState) {
        when (viewState.screen) {
            DocumentScreen.DEFAULT_DOCUMENTS_SCREEN -> {
                // Default screen for displaying links for all returned Documents in list
                createScene(R.layout.view_terms_privacy).showScene(activity, null)
            }
            DocumentScreen.TERMS_AND_CONDITIONS_SCREEN -> {
                val toolbar = view?.findViewById<MaterialToolbar>(ViewIds.toolbar)
                toolbar?.visibility = View.GONE

                createScene(R.layout.view_terms_review).apply {
                    setEnterAction {
                        // Fill in the review screen once it is shown
                        showTermsReview()
                    }
                }.showScene(activity, null)
            }

            DocumentScreen.PRIVACY_POLICY_SCREEN -> {
                val toolbar = view?.findViewById<MaterialToolbar>(ViewIds.toolbar)
                toolbar?.visibility = View.VISIBLE
                createScene(R.layout.view_privacy_review).apply {
                    setEnterAction {
                        // Fill in the review screen once it is shown
                        showPrivacyReview()
                    }
                }.showScene(activity, null)
            }
        }
    }

    /**
     * Sets the title and button text and disables the button; the scroll listener added by
     * loadDocument re-enables it at the end of the document.
     */
    private fun showTermsReview() {
        view?.findViewById<TextView>(ViewIds.titleText)?.setText(R.string.terms_of_use)
        view?.findViewById<LoadingButton>(ViewIds.acceptButton)
            ?.setButtonText(getString(R.string.button_text_accept_terms))

        // Disable initially until scroll end reached
        view?.findViewById<LoadingButton>(ViewIds.acceptButton)?.isEnabled = false

        loadDocument(TERMS_OF_SERVICE, "terms.html")
    }

    private fun showPrivacyReview() {
        view?.findViewById<TextView>(ViewIds.titleText)?.setText(R.string.privacy_policy)
        view?.findViewById<LoadingButton>(ViewIds.acceptButton)
            ?.setButtonText(getString(R.string.button_text_accept_privacy))

        // Disable initially until scroll end reached
        view?.findViewById<LoadingButton>(ViewIds.acceptButton)?.isEnabled = false

        loadDocument("Privacy Policy", "privacy.html")
    }

    /**
     * Both non-null assertions throw if there is no view, no sceneRoot or no activity, so this
     * must only run while the view exists.
     */
    private fun createScene(layoutId: Int): Scene {
        val root = view?.findViewById<ViewGroup>(R.id.sceneRoot)!!
        return Scene.getSceneForLayout(root, layoutId, activity!!)
    }

    companion object Factory {
        private const val KEY_FB_AVAILABLE = "fbAvailable"
        private const val KEY_GET_STARTED_TYPE = "getStartedType"
        /**
         * Has to equal the type string used by addDefaultDocuments and returned by the repository,
         * or lookups and link binding find nothing.
         */
        private const val TERMS_OF_SERVICE = "Terms of Service"


        // Static factory to create
        fun newInstance(
            fbAvailable: Boolean = false,
            getStartedType: String = ""
        ): TermsAcceptController {
            // The empty default type makes goToGetStarted do nothing.
            val args = Bundle().apply {
                putBoolean(KEY_FB_AVAILABLE, fbAvailable)
                putString(KEY_GET_STARTED_TYPE, getStartedType)
            }

            return TermsAcceptController(args)
        }
    }
}
