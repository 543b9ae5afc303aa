/*
 * Hosts one Conductor router whose root is the confirm screen, built from the intent's quote id
 * and optional session id. A change listener finishes the activity once the router's back stack is
 * empty. The intent builder below and onCreate share the two extra keys, so the ids one writes are
 * the ones the other reads.
 */
package app.confirmpayment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.passportparking.mobile.motu.R
import di.Injector

/**
 * Holds the confirm screen on its own, for add time and quick park from the sessions list:
 * it finishes when the screen leaves, and the list behind it reloads.
 */
class ConfirmPaymentActivity : AppCompatActivity() {
    private lateinit var router: Router

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Injector.init(this)
        setContentView(R.layout.view_controller_container)
        router = Conductor.attachRouter(this, findViewById<ViewGroup>(R.id.controllerContainer), savedInstanceState)
            .setPopRootControllerMode(Router.PopRootControllerMode.POP_ROOT_CONTROLLER_AND_VIEW)
        router.addChangeListener(object : ControllerChangeHandler.ControllerChangeListener {
            override fun onChangeStarted(to: Controller?, from: Controller?, isPush: Boolean, container: ViewGroup, handler: ControllerChangeHandler) {}

            override fun onChangeCompleted(to: Controller?, from: Controller?, isPush: Boolean, container: ViewGroup, handler: ControllerChangeHandler) {
                // Runs after every completed change. A back stack of zero means the root itself
                // was popped, which POP_ROOT_CONTROLLER_AND_VIEW allows, so nothing is left to
                // show.
                if (router.backstackSize == 0) finish()
            }
        })
        // After a restore the router already holds its saved back stack, so the root is set only
        // on first creation.
        if (!router.hasRootController()) {
            // A missing session extra reads as 0, which becomes null, so the screen gets no
            // session id, as for quick park.
            val sessionId = intent.getLongExtra(KEY_SESSION_ID, 0L).takeIf { it != 0L }
            val quoteId = intent.getLongExtra(KEY_QUOTE_ID, 0L)
            router.setRoot(RouterTransaction.with(ConfirmPaymentFragment.newInstance(quoteId, sessionId, fromActiveSessions = true)))
        }
    }

    override fun onBackPressed() {
        if (!router.handleBack()) super.onBackPressed()
    }

    companion object {
        private const val KEY_QUOTE_ID = "quote_id"
        private const val KEY_SESSION_ID = "sessionId"

        fun intent(context: Context, quoteId: Long, sessionId: Long?): Intent =
            Intent(context, ConfirmPaymentActivity::class.java).apply {
                putExtra(KEY_QUOTE_ID, quoteId)
                // A null session id writes no extra, which onCreate's 0 default maps back to null.
                sessionId?.let { putExtra(KEY_SESSION_ID, it) }
            }
    }
}
