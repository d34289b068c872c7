package com.garmerel.boutir.activity.google.models

import java.io.Serializable

/**
 * The campaign's daily budget amount, in the store currency.
 */
data class CampaignBudget(
    var amount: Int = 0,
) : Serializable
