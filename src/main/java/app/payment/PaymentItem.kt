package app.payment

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

/**
 * A way to pay that the user picked. type is the payment type (credit_card, googlepay, paypal,
 * wallet) and reference what the server needs to charge it; key joins both for the server.
 */
abstract class PaymentItem(val type: String, val reference: String) : Parcelable, Serializable {
    val key: String get() = "$type:$reference"

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeSerializable(this)

    companion object CREATOR : Parcelable.Creator<PaymentItem> {
        override fun createFromParcel(source: Parcel) = source.readSerializable() as PaymentItem
        override fun newArray(size: Int) = arrayOfNulls<PaymentItem>(size)
    }
}
