package base

import analytics.Analytics
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import app.error.ErrorMessage
import com.bluelinelabs.conductor.Controller
import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.motu.R
import reactive.CompositeSubscription

/**
 * A Conductor screen that is also a LifecycleOwner: created when it gets its context, resumed
 * while attached, destroyed with the controller. Its hooks run in this order: injection
 * (initializeSession, onDependencyInject, onContextAvailable, onAttach), then, with the view,
 * onCreateView/createView and onViewBound/onViewCreated; at teardown onViewUnbound.
 */
abstract class BaseScreenFragment : Controller, LifecycleOwner {
    constructor() : super()
    constructor(args: Bundle) : super(args)

    private val lifecycleRegistry = LifecycleRegistry(this)
    val analytics = Analytics()
    val disposables = CompositeSubscription()
    open var analyticsScreenName: String = ""

    override fun getLifecycle(): Lifecycle = lifecycleRegistry

    open fun getScreenName(): String = analyticsScreenName

    override fun onContextAvailable(context: Context) {
        super.onContextAvailable(context)
        if (lifecycleRegistry.currentState == Lifecycle.State.INITIALIZED) {
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
            initializeSession()
        }
    }

    open fun initializeSession() = onDependencyInject()

    open fun onDependencyInject() = onContextAvailable()

    open fun onContextAvailable() = onAttach()

    open fun onAttach() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View =
        onCreateView(inflater, container).also { onViewBound(it) }

    open fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View = createView(inflater, container)

    open fun createView(inflater: LayoutInflater, container: ViewGroup): View =
        throw IllegalStateException("${javaClass.simpleName} has no view")

    open fun onViewBound(view: View) = onViewCreated(view)

    open fun onViewCreated(view: View) {}

    override fun onAttach(view: View) {
        super.onAttach(view)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        analytics.logEvent("screen_${getScreenName()}")
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        onPause()
    }

    open fun onPause() {}

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        onViewUnbound(view)
    }

    open fun onViewUnbound(view: View) {
        disposables.dispose()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (lifecycleRegistry.currentState != Lifecycle.State.INITIALIZED) {
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        }
    }

    fun getString(id: Int): String = resources!!.getString(id)

    fun getStringRes(id: Int): String = getString(id)

    open fun setupToolbar(toolbar: MaterialToolbar) = onToolbarCreated(toolbar)

    fun setupToolbar(toolbar: MaterialToolbar, homeAsUp: Boolean, fromActiveSessions: Boolean = false) =
        attachHomeAsUpBackButton(toolbar, homeAsUp, fromActiveSessions)

    /**
     * Shows the back arrow; it leaves the screen, or its activity when it runs in one of its own.
     * A root screen that its router keeps is not left: the arrow only pauses it (onPause).
     */
    fun attachHomeAsUpBackButton(toolbar: MaterialToolbar, homeAsUp: Boolean, fromActiveSessions: Boolean = false) {
        if (homeAsUp) {
            toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
            toolbar.setNavigationOnClickListener {
                if (fromActiveSessions) activity?.finish() else if (!router.handleBack()) onPause()
            }
        }
        setupToolbar(toolbar)
    }

    open fun onToolbarCreated(toolbar: MaterialToolbar) {}

    fun showError(message: Int) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }

    fun showMessage(message: Int) = showError(message)

    fun showMessages(message: ErrorMessage) {
        Toast.makeText(activity, message.text, Toast.LENGTH_LONG).show()
    }

    fun showGenericError() = showError(R.string.error_generic)

    /** Leaves this screen; an activity that holds only confirm screens finishes once its router is empty. */
    fun closeScreen() {
        router.popController(this)
    }

    fun popController() = closeScreen()

    fun clearScreen() = closeScreen()

    fun navigateBack() = closeScreen()
}
