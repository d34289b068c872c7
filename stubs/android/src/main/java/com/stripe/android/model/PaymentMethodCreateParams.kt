// Stand-in for the Stripe SDK (com.stripe.android.model): a card to pay with, as entered in a
// CardInputWidget; Parcelable so it can travel in an Intent.
package com.stripe.android.model

import android.os.Parcel
import android.os.Parcelable

class PaymentMethodCreateParams(
    val number: String,
    val expiryMonth: Int,
    val expiryYear: Int,
    val cvc: String,
    val postalCode: String?
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(number)
        dest.writeInt(expiryMonth)
        dest.writeInt(expiryYear)
        dest.writeString(cvc)
        dest.writeString(postalCode)
    }

    override fun toString() = "PaymentMethodCreateParams(card ending ${number.takeLast(4)})"

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PaymentMethodCreateParams> {
            override fun createFromParcel(source: Parcel) = PaymentMethodCreateParams(
                source.readString()!!, source.readInt(), source.readInt(), source.readString()!!, source.readString()
            )

            override fun newArray(size: Int) = arrayOfNulls<PaymentMethodCreateParams>(size)
        }
    }
}
