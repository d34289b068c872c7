/*
 * Holds one set of ad performance figures, such as cost, clicks, impressions, conversions and
 * their ratios, read by Gson from snake_case JSON keys.
 */
package com.garmerel.boutir.activity.google.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every field defaults to zero, so absent keys read as zero; values are kept as received, and
 * nothing here recomputes roas, ctr or the averages from the other fields.
 */
data class Metric(
    @SerializedName("average_cpc")
    var averageCpc: Double = 0.0,
    @SerializedName("average_cpm")
    var averageCpm: Double = 0.0,
    @SerializedName("clicks")
    var clicks: Int = 0,
    @SerializedName("conversions")
    var conversions: Int = 0, //購買
    @SerializedName("conversions_value")
    var conversionsValue: Double = 0.0,//購買的費用
    @SerializedName("cost")
    var cost: Double = 0.0,//花費
    @SerializedName("cost_per_conversion")
    var costPerConversion: Double = 0.0, //平均購買費用
    @SerializedName("impressions")
    var impressions: Int = 0, //瀏覽次數
    @SerializedName("roas")
    var roas: Double = 0.0,
    @SerializedName("value_per_conversion")
    var valuePerConversion: Int = 0,
    @SerializedName("ctr")
    var ctr: Double = 0.0 //點擊率
):Serializable
