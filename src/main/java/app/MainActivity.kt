package app

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.session.ActiveSessionsHome
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.mapbox.maps.MapView
import com.passportparking.mobile.motu.R
import di.Injector
import findparking.FindParkingHome
import io.parking.core.data.Status
import payments.list.PaymentListFragment
import termsaccept.TermsAcceptController

/**
 * The start: builds the graph, attaches the router for the screens, opens the terms while the
 * server holds documents not yet accepted, and holds the home (active sessions and find parking).
 */
class MainActivity : AppCompatActivity() {
    lateinit var router: Router
    private lateinit var sessionsHome: ActiveSessionsHome

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val graph = Injector.init(this)
        setContentView(R.layout.activity_main)
        router = Conductor.attachRouter(this, findViewById(R.id.controllerContainer), savedInstanceState)
            .setPopRootControllerMode(Router.PopRootControllerMode.POP_ROOT_CONTROLLER_AND_VIEW)

        val sessionsList = findViewById<RecyclerView>(R.id.sessionsList)
        sessionsList.layoutManager = LinearLayoutManager(this)
        sessionsHome = ActiveSessionsHome(this, sessionsList, graph)
        FindParkingHome(this, graph.viewModelFactory, graph.navigationHandler).start(findViewById<MapView>(R.id.mapView))
        // The plain payment list, where a card's tap opens its editor.
        findViewById<View>(R.id.paymentMethodsButton).setOnClickListener {
            router.pushController(RouterTransaction.with(PaymentListFragment.newInstance(selectedMethod = null)))
        }

        if (savedInstanceState == null) {
            graph.termsRepository.unacceptedDocuments.observe(this) {
                if (it.status == Status.SUCCESS && !it.data.isNullOrEmpty() && !router.hasRootController()) {
                    // Back never pops the terms: it leaves the app until they are accepted.
                    router.setPopRootControllerMode(Router.PopRootControllerMode.NEVER)
                        .setRoot(RouterTransaction.with(TermsAcceptController.newInstance()))
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        sessionsHome.start()
    }

    override fun onResume() {
        super.onResume()
        sessionsHome.reload()
    }

    override fun onStop() {
        sessionsHome.stop()
        super.onStop()
    }

    /** Removes every screen from the router, so the home shows, and reloads it. */
    fun showHome() {
        router.setPopRootControllerMode(Router.PopRootControllerMode.POP_ROOT_CONTROLLER_AND_VIEW)
            .setBackstack(emptyList(), null)
        sessionsHome.reload()
    }

    override fun onBackPressed() {
        if (!router.handleBack()) super.onBackPressed()
    }
}
