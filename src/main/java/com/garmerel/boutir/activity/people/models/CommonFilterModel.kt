/*
 * Holds the tier and status lists of a people filter, read from the JSON keys tier and status,
 * plus an optional total spending value. Selection lives in each entry's isSelected flag, and the
 * getters return the first flagged entry. defaultFilter builds the starting lists, and
 * reSetFilterModel flags the first entry of each list again.
 */
package com.garmerel.boutir.activity.people.models

import com.google.gson.annotations.SerializedName
import com.garmerel.boutir.activity.store.models.TierModel
import java.io.Serializable

data class CommonFilterModel(@SerializedName("tier") val tiers: MutableList<TierModel> = mutableListOf(),
                             @SerializedName("status") var status: MutableList<StatusModel> = mutableListOf()): Serializable {

    var totalSpending: String? = null

    val statusFilter: StatusModel?
        get() {
            return status.firstOrNull { it.isSelected == true }
        }

    val statusFilterType: StatusType
        get() {
            val status = status.firstOrNull { it.isSelected == true }
            // Falls back to all when no status is flagged; typeOfName also maps unknown type
            // strings to all.
            return status?.statusType ?: StatusType.all
        }

    val selectedTier: TierModel?
        get() {
            return tiers.firstOrNull { it.isSelected == true }
        }

    companion object {

        // isEnterpriseUser: true for an enterprise user

        fun defaultFilter(isEnterpriseUser: Boolean = false): CommonFilterModel {
            val fm = CommonFilterModel()
            // The enterprise branch adds one tier and a pending-cart status without flagging
            // either, so statusFilterType reads all until something is selected.
            if (isEnterpriseUser) {
                fm.tiers.add(TierModel.createTier(StatusType.all.identifier, StatusType.all.identifier))
                fm.status.add(StatusModel(StatusType.pendingCard7Days.identifier, StatusType.pendingCard7Days.identifier))
            } else {
                // On a fresh model the tier list is empty, so sorting is skipped and only the ALL
                // tier and All status are added and flagged.
                fm.addDefaultFilter(false)
            }

            return fm
        }
    }

    fun addTierAllItem() {
        tiers.add(0, TierModel.createTier("All", StatusType.all.identifier))
    }

    /**
     * reset the filter menu default value
     */
    fun reSetFilterModel(): CommonFilterModel {
        for (tier in tiers) {
            tier.isSelected = false
        }
        for (st in status) {
            st.isSelected = false
        }
        // Both lists must be non-empty here, since first() throws on an empty list.
        tiers.first().isSelected = true
        status.first().isSelected = true
        totalSpending = null
        return this
    }

    private fun addDefaultFilter(isAddBasic: Boolean = true) {
        if (tiers.isNotEmpty()) {
            // Orders tiers by totalSpending, highest first, before the ALL entry is appended at
            // the end.
            tiers.sortWith { t, t1 -> t1.totalSpending.compareTo(t.totalSpending) }
        }
        if (isAddBasic) {
            tiers.add(tiers.size, TierModel.defaultTier())
        }
        tiers.add(TierModel.createTier(StatusType.all.identifier, StatusType.all.identifier))
        status.add(StatusModel(StatusType.all.identifier, "All"))
        tiers.first().isSelected = true
        status.first().isSelected = true
    }

}
