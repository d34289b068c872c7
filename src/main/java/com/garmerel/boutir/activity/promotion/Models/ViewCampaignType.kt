/*
 * Maps identifier strings to the three campaign view states.
 */
package com.garmerel.boutir.activity.promotion.Models

enum class ViewCampaignType(val identifier: String) {
    ongoing("ongoing"),
    scheduled("scheduled"),
    finished("finished");

    companion object {
        /**
         * Only an exact identifier match counts, so any other string, including case variants or
         * an empty string, yields finished.
         */
        fun typeOf(name: String): ViewCampaignType {
            return if (name == ongoing.identifier) ongoing
            else if (name == scheduled.identifier) scheduled
            else finished
        }
    }
}
