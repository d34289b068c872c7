package com.garmerel.boutir.activity.google.models

import com.garmerel.boutir.activity.facebook.ManagerAdAc.models.AdAccountInfoResponse
import com.garmerel.boutir.model.FacebookUnreadModel
import com.garmerel.boutir.model.OptionalModel

/**
 * What the home page shows about the Facebook and Google ad accounts together: whether either has
 * unread ad news, and how many ads wait for a credit top-up (the unpaid ads of both).
 */
class AdNotificationModel(
    val hasAdUnRead: Boolean,
    val influencesCount: Int
) {

    /**
     * From Observable.zip over App.me.rxAdAccountInfo and App.me.rxGoogleAdAccountInfo, in that
     * order; each value is an OptionalModel whose value may be null.
     */
    constructor(values: Array<Any>) : this(
        hasUnread(
            ((values.first() as? OptionalModel<*>)?.value as? AdAccountInfoResponse)?.adUnReadsModel,
            ((values.last() as? OptionalModel<*>)?.value as? GoogleAdAccountResponse)?.adUnReadsModel
        ),
        unpaid(
            ((values.first() as? OptionalModel<*>)?.value as? AdAccountInfoResponse),
            ((values.last() as? OptionalModel<*>)?.value as? GoogleAdAccountResponse)
        )
    )

    companion object {
        fun mergeData(facebook: AdAccountInfoResponse?, google: GoogleAdAccountResponse?): AdNotificationModel =
            AdNotificationModel(hasUnread(facebook?.adUnReadsModel, google?.adUnReadsModel), unpaid(facebook, google))

        private fun hasUnread(vararg models: FacebookUnreadModel?): Boolean =
            models.any { it != null && (it.ongoing || it.scheduled || it.finished) }

        private fun unpaid(facebook: AdAccountInfoResponse?, google: GoogleAdAccountResponse?): Int =
            (facebook?.numUnpaidAds ?: 0) + (google?.numUnpaidAds ?: 0)
    }
}
