package analytics

import android.os.Bundle
import logging.Logger

/** Analytics events go to the app's log; no analytics service is rebuilt here. */
class Analytics {
    fun logEvent(name: String, params: Bundle? = null) {
        Logger.i("analytics: $name ${params ?: ""}")
    }
}
