/*
 * Builds the app's shared objects once per graph. One ParkingServer is loaded, and every
 * repository here wraps that same instance, so they all see one server state. The preferences are
 * read once and shared by the app info and user settings providers. The navigation handlers and a
 * ViewModel factory complete the graph; the factory wires the wallet and find-parking view models
 * to these repositories.
 */
package di

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.info.AppInfoProvider
import app.info.AppSettingsRepository
import findparking.FindParkingViewModel
import io.parking.core.data.map.MapRepository
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.quote.QuoteRepository
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.settings.SettingsRepository
import io.parking.core.data.termsconditions.TermsAndConditionsRepository
import io.parking.core.data.user.UserRepository
import io.parking.core.data.usersettings.UserSettingsProvider
import io.parking.core.data.wallet.WalletRepository
import io.parking.core.data.zone.ZoneRepository
import navigation.NavigationHandler
import onboarding.OnBoardingNavigationHandler
import payment.ui.WalletViewModel
import server.ParkingServer

/** The app's object graph: the server stand-in, the repositories over it, the navigation. */
class AppGraph(val context: Context) {
    val server = ParkingServer.load()
    val preferences = AppInfoProvider.preferences(context)
    val appInfoProvider = AppInfoProvider(preferences)
    val userSettingsProvider = UserSettingsProvider(preferences)

    val termsRepository = TermsAndConditionsRepository(server)
    val cardRepository = CardRepository(server)
    val quoteRepository = QuoteRepository(server)
    val walletRepository = WalletRepository(server)
    val userRepository = UserRepository(server)
    val sessionRepository = SessionRepository(server)
    val zoneRepository = ZoneRepository(server)
    val settingsRepository = SettingsRepository(server)
    val appSettingsRepository = AppSettingsRepository(server)
    val mapRepository = MapRepository(server)

    /**
     * Receives the graph while it is still being built: properties are initialized top to bottom,
     * so the handlers and factory below are not yet set during this constructor call.
     */
    val navigationHandler = NavigationHandler(this)
    val onBoardingNavigationHandler = OnBoardingNavigationHandler(navigationHandler)

    val viewModelFactory = object : ViewModelProvider.Factory {
        // Each match builds a new view model from this graph's repositories. Any other class is
        // made by its no-argument constructor through reflection, and the cast to T is unchecked.
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = when (modelClass) {
            WalletViewModel::class.java -> WalletViewModel(
                quoteRepository, walletRepository, cardRepository, userRepository, userSettingsProvider, appSettingsRepository
            )
            FindParkingViewModel::class.java -> FindParkingViewModel(mapRepository, zoneRepository)
            else -> modelClass.newInstance()
        } as T
    }
}
