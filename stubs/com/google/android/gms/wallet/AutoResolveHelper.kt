// Stand-in for Google Pay's AutoResolveHelper (play-services-wallet isn't served; billing isn't
// rebuilt): answers the controller with the result a test set, else cancelled (unpaid).
package com.google.android.gms.wallet

import android.app.Activity
import android.content.Intent
import com.bluelinelabs.conductor.Controller

object AutoResolveHelper {
    const val RESULT_ERROR = 1

    private var nextResult: Pair<Int, Intent?>? = null

    /** Answers the controller with the result set by setNextResult (used once), else RESULT_CANCELED. */
    fun resolveTask(controller: Controller, requestCode: Int) {
        val (resultCode, data) = nextResult ?: (Activity.RESULT_CANCELED to null)
        nextResult = null
        controller.onActivityResult(requestCode, resultCode, data)
    }

    fun setNextResult(resultCode: Int, data: Intent?) {
        nextResult = resultCode to data
    }

    /** A result intent carrying the payment data json, as Google Pay returns it. */
    fun paymentDataIntent(json: String): Intent = Intent().putExtra(PaymentData.EXTRA, json)
}
