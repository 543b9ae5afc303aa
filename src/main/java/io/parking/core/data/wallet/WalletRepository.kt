/*
 * Sends each offer and wallet read or change to the server through request, so results arrive as
 * LiveData: LOADING, then the answer or error.
 */
package io.parking.core.data.wallet

import androidx.lifecycle.LiveData
import io.parking.core.data.Resource
import io.parking.core.data.request
import server.ParkingServer

class WalletRepository(private val server: ParkingServer) {
    fun getOffers(): LiveData<Resource<List<Offer>>> = request { server.offers() }

    fun getWallets(invalidate: Boolean): LiveData<Resource<List<Wallet>>> = request { server.wallets() }

    /** Buys the offer with the payment that key names. */
    fun createWallet(id: Long, key: String, amount: Float, total: Float): LiveData<Resource<Wallet>> =
        request { server.createWallet(id, key, amount, total) }

    /**
     * Turns auto recharge on or off and sets its amount, using the payment that key names.
     */
    fun updateWallet(id: Long, key: String, autoRecharge: Boolean, rechargeAmount: Float): LiveData<Resource<Wallet>> =
        request { server.updateWallet(id, key, autoRecharge, rechargeAmount) }
}
