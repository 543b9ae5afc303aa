/*
 * Keeps one AppGraph per application context and copies its shared objects into screens. init must
 * run before any inject call, since inject reads the lateinit graph and would throw otherwise.
 * Each inject builds a fresh screen view model from the graph's repositories and sets the screen's
 * navigation handlers. Within these methods, only the confirm payment shared view model comes from
 * a ViewModelProvider.
 */
package di

import android.content.Context
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import app.cards.ui.CardEditFragment
import app.cards.ui.CardEditViewModel
import app.confirmpayment.BaseConfirmPaymentFragment
import app.confirmpayment.ConfirmPaymentSharedViewModel
import app.confirmpayment.ConfirmPaymentViewModel
import payments.list.PaymentListFragment
import payments.list.PaymentListViewModel
import termsaccept.TermsAcceptController
import termsaccept.TermsAcceptViewModel
import util.CoroutineContextProvider

/** Hands the graph's objects to the screens. */
object Injector {
    lateinit var graph: AppGraph

    /** Builds the graph once for the running application. */
    fun init(context: Context): AppGraph {
        val application = context.applicationContext
        // Rebuilds only when no graph exists or the application context is a different object, so
        // repeated calls from several screens reuse one graph and its one server.
        if (!::graph.isInitialized || graph.context !== application) graph = AppGraph(application)
        return graph
    }

    fun inject(controller: TermsAcceptController) {
        controller.viewModel = TermsAcceptViewModel(
            graph.termsRepository, CoroutineContextProvider(), graph.preferences, graph.appInfoProvider
        )
        controller.navigationEventHandler = graph.navigationHandler
    }

    fun inject(fragment: PaymentListFragment) {
        fragment.viewModelFactory = graph.viewModelFactory
        fragment.navigationHandler = graph.navigationHandler
        fragment.viewModel = PaymentListViewModel(graph.cardRepository, graph.walletRepository, graph.userRepository)
    }

    fun inject(fragment: CardEditFragment) {
        fragment.viewModel = CardEditViewModel(graph.cardRepository)
        fragment.viewModelFactory = graph.viewModelFactory
        fragment.onBoardingNavigationEventHandler = graph.onBoardingNavigationHandler
        fragment.mainNavigationEventHandler = graph.navigationHandler
    }

    fun inject(fragment: BaseConfirmPaymentFragment) {
        fragment.viewModelFactory = graph.viewModelFactory
        fragment.viewModel = ConfirmPaymentViewModel(
            graph.quoteRepository, graph.sessionRepository, graph.userRepository, graph.cardRepository,
            graph.settingsRepository, graph.userSettingsProvider
        )
        // Scoped to the activity, so the confirm payment screens in one activity get the same
        // instance; the cast throws if the fragment has no activity or it is not a
        // FragmentActivity.
        fragment.confirmPaymentSharedViewModel = ViewModelProvider(fragment.activity as FragmentActivity, graph.viewModelFactory)
            .get(ConfirmPaymentSharedViewModel::class.java)
        fragment.mainNavigationEventHandler = graph.navigationHandler
        fragment.operatorPreferences = graph.appInfoProvider
        fragment.sharedPreferences = graph.preferences
    }
}
