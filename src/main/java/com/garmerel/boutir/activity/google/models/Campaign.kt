package com.garmerel.boutir.activity.google.models

import java.io.Serializable

/**
 * The Google Ads campaign behind a smart-shopping ad; only its bidding strategy is read. Like
 * MaximizeConversionValue, its members map under their own names.
 */
data class Campaign(
    var biddingStrategy: BiddingStrategy = BiddingStrategy(),
) : Serializable

data class BiddingStrategy(
    var maximizeConversionValue: MaximizeConversionValue = MaximizeConversionValue(),
) : Serializable
