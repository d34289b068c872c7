/*
 * Carries a payment type, an amount and optional Stripe payment-method parameters between Android
 * components as a hand-written Parcelable. writeToParcel and createFromParcel must keep the same
 * field order: type name, then amount, then Stripe parameters.
 */
package com.garmerel.boutir.activity.credit.models

import android.os.Parcel
import android.os.Parcelable

import com.stripe.android.model.PaymentMethodCreateParams

data class CreditModel(
    var paymentType: CreditPaymentType,
    var paymentAmount: Int = 0,
    var stripeParams: PaymentMethodCreateParams? = null
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<CreditModel> {
        override fun createFromParcel(parcel: Parcel): CreditModel {
            return CreditModel(
                paymentType = CreditPaymentType.valueOf(parcel.readString()!!),
                paymentAmount = parcel.readInt(),
                stripeParams = parcel.readParcelable(
                    CreditModel::class.java.classLoader
                )
            )
        }

        override fun newArray(size: Int): Array<CreditModel?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(paymentType.name)
        parcel.writeInt(paymentAmount)
        // A null stripeParams is written as a null marker and read back as null.
        parcel.writeParcelable(stripeParams, flags)
    }
}
