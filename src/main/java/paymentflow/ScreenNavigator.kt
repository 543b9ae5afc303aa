package paymentflow

import base.BaseScreenFragment

object ScreenNavigator {
    /** Leaves the screen: finishes its own activity when opened from active sessions, else pops it. */
    fun closeScreen(fragment: BaseScreenFragment) {
        if (fragment.args.getBoolean("KEY_FROM_ACTIVE_SESSIONS")) {
            fragment.activity?.finish()
        } else {
            fragment.popController()
        }
    }
}
