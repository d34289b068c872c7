/*
 * Models a membership tier. Constructor properties come from JSON through Gson and take part in
 * data-class equals, hashCode and copy. Body properties are client-side state and are left out of
 * all three. The factories build tiers with totalSpending "0.0" and singlePurchase as the fallback
 * condition.
 */
package com.garmerel.boutir.activity.store.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class TierModel(
    @SerializedName("id") var id: String = "",
    @SerializedName("display_name") var tierName: String = "",
    @SerializedName("required_spending_amount") var totalSpending: String = "0.0",
    @SerializedName("index") var index: Int = 0,
    @SerializedName("amount_to_next_tier") var amountToNextTier: String? = null,
    @SerializedName("display_icon") var displayIcon: String? = null,
    @SerializedName("count") var memberCount: Int = 0,
) : Serializable {
    /**
     * Marks the built-in tier; within this class, only defaultTier sets it.
     */
    var isBasic = false
    var isRemove = false
    var isSelected: Boolean = false
    var storeIndex: Int = 0
    /**
     * A value of -1 means no creation id was assigned; defaultTier uses 11001.
     */
    var createId: Int = -1
    var conditionType: ConditionType = ConditionType.singlePurchase

    companion object {
        fun defaultTier(): TierModel {
            return TierModel().apply {
                createId = 11001
                id = "basic"
                tierName = "Basic"
                isBasic = true
                totalSpending = "0.0"
                conditionType = ConditionType.singlePurchase
            }
        }

        /**
         * Identifies a new tier by integer createId and leaves id empty. A null conditionType
         * keeps singlePurchase. A call with only a name resolves to this overload.
         */
        fun createTier(name: String, createId: Int = -1, conditionType: ConditionType? = null): TierModel {
            return TierModel().apply {
                this.createId = createId
                this.tierName = name
                this.totalSpending = "0.0"
                this.conditionType = ConditionType.singlePurchase
                if (conditionType != null) {
                    this.conditionType = conditionType
                }
            }
        }

        /**
         * Identifies the tier by string id and leaves createId at -1; null conditionType falls
         * back to singlePurchase.
         */
        fun createTier(name: String, id: String, conditionType: ConditionType? = null): TierModel {
            return TierModel().apply {
                this.id = id
                this.tierName = name
                this.totalSpending = "0.0"
                this.conditionType = ConditionType.singlePurchase
                if (conditionType != null) {
                    this.conditionType = conditionType
                }
            }
        }
    }
}
