/*
 * Holds a local list of unaccepted legal documents that, when not empty, takes the place of the
 * server's list, and posts acceptance to the main thread, clearing that local list once sent.
 */
package io.parking.core.data.termsconditions

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import io.parking.core.data.Resource
import io.parking.core.data.request
import reactive.Subscription
import server.ParkingServer

class TermsAndConditionsRepository(private val server: ParkingServer) {
    /**
     * Empty means nothing is stored, so the server is asked; acceptDocs resets it to empty.
     */
    private var storedUnaccepted: List<TermsAndConditions> = emptyList()

    /**
     * A getter, so each read starts a new request.
     */
    val documents: LiveData<Resource<List<TermsAndConditions>>>
        get() = request { server.documents() }

    /** The documents still to accept: those stored here, else the server's. */
    val unacceptedDocuments: LiveData<Resource<List<TermsAndConditions>>>
        get() = request { storedUnaccepted.ifEmpty { server.unacceptedDocuments() } }

    fun insertUnacceptedDocuments(documents: List<TermsAndConditions>) {
        storedUnaccepted = documents
    }

    /** Sends the accepted ids; disposing before the request has gone cancels it. */
    fun acceptDocs(docs: List<String>): Subscription {
        val handler = Handler(Looper.getMainLooper())
        val send = Runnable {
            server.acceptDocuments(docs)
            storedUnaccepted = emptyList()
        }
        handler.post(send)
        return Subscription { handler.removeCallbacks(send) }
    }
}
