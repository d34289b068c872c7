package com.garmerel.boutir.activity.google.models

import java.io.Serializable

/**
 * The bid strategy chosen for a smart-shopping ad: maximize conversion value, optionally with a
 * target return on ad spend (targetROA, a percentage; 0 means none is set).
 */
data class BidStrategyModel(
    var isSelectMaximize: Boolean = true,
    var isSelectROAS: Boolean = false,
    var targetROA: Int = 0
) : Serializable
