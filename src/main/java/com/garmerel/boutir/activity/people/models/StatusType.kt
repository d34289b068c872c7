/*
 * Status filter kinds, each paired with its identifier string.
 */
package com.garmerel.boutir.activity.people.models

enum class StatusType(val identifier: String) {
    all("ALL"),
    pendingCard7Days("PENDING_CART_7DAYS"),
    newMember7Days("NEW_MEMBER_7DAYS"),
    unSubscribed("UNSUBSCRIBED"),
    totalSpending("TOTAL_SPENDING"),
    campaign("CAMPAIGN");

    companion object {
        /**
         * Matches exact identifiers only: ALL, unknown or differently cased strings all resolve to
         * all, and a new constant needs its own branch here or it maps to all too.
         */
        fun typeOfName(value: String): StatusType {
            return when(value){
                pendingCard7Days.identifier -> pendingCard7Days
                newMember7Days.identifier -> newMember7Days
                unSubscribed.identifier -> unSubscribed
                totalSpending.identifier -> totalSpending
                campaign.identifier -> campaign
                else -> all
            }
        }
    }
}
