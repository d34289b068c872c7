/*
 * Holds integer metrics mapped from JSON, several through snake_case keys such as "purchase_roas"
 * for roas. Every metric defaults to zero, and the class is Serializable.
 */
package com.garmerel.boutir.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class InsightModel(
  var impressions: Int = 0,
  @SerializedName("purchase_roas")
  var roas: Int = 0,
  @SerializedName("conversions")
  var conversions: Int = 0,
  @SerializedName("conversion_values")
  var conversionValues: Int = 0,
  var frequency: Int = 0,
  var click: Int = 0,
  @SerializedName("unique_clicks")
  var uniqueClicks: Int = 0,
  @SerializedName("full_view_impressions")
  var fullViewImpressions: Int = 0,
  @SerializedName("cost_per_conversion")
  var costPerConversion: Int = 0,
  @SerializedName("inline_link_clicks")
  var inlineLinkClicks: Int = 0,
  var cpm: Int = 0,
  var cpp: Int = 0,
  var cpc: Int = 0,
  var unique_ctr: Int = 0,
  var spend: Int = 0
): Serializable{

  /**
   * Prints only four of the fields, and shows conversionValues under the label purchaseValue, so
   * the text does not match the property name.
   */
  override fun toString(): String {
    return "[InsightModel] impressions: $impressions, roas: $roas, conversions: $conversions, purchaseValue: ${conversionValues}"
  }
}
