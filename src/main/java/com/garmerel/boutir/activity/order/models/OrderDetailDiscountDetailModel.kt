/*
 * Groups a section title and message with a mutable list of discount entries, empty by default.
 */
package com.garmerel.boutir.activity.order.models

data class OrderDetailDiscountDetailModel(var sectionTitle: String = "", var sectionMsg: String = "", var offerEnjoyedArray: MutableList<DiscoutDetailModel> = arrayListOf())
