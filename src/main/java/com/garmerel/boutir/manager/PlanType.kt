/*
 * Maps backend plan names onto four plan tiers, each carrying its lowercase name in type.
 */
package com.garmerel.boutir.manager

enum class PlanType(val type: String) {
    free("free"),
    starter("starter"),
    business("business"),
    plus("plus");

    companion object {
        /**
         * Matching is exact and case-sensitive. Every "pro" variant maps to starter, and every
         * "shop" variant maps to business. Any unlisted name, such as "Plus" or "plus_4yr", falls
         * back to free.
         */
        fun tranFormToPlanType(planName: String): PlanType {
            return when (planName) {
                "starter" -> starter
                "starter_special" -> starter
                "starter_1yr" -> starter
                "business" -> business
                "business_special" -> business
                "business_1yr" -> business
                "business_2yr" -> business
                "pro" -> starter
                "pro_special" -> starter
                "pro_premium" -> starter
                "plus" -> plus
                "plus_special" -> plus
                "plus_1yr" -> plus
                "plus_2yr" -> plus
                "plus_3yr" -> plus
                "shop" -> business
                "shop_special" -> business
                "shop_premium" -> business
                else -> free
            }
        }
    }
}
