/*
 * Hands the router's activity to the shared NavigationHandler's proceed to move on from an
 * onboarding step.
 */
package onboarding

import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import navigation.NavigationHandler

/** Onboarding ends at the home. */
class OnBoardingNavigationHandler(private val navigationHandler: NavigationHandler) {
    fun navigateNext(router: Router, from: Controller, done: Boolean) {
        // A router without an activity does nothing; from and done are not read.
        router.activity?.let { navigationHandler.proceed(it) }
    }
}
