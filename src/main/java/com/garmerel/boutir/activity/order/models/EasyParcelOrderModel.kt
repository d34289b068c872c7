/*
 * Holds a boolean state together with title and subtitle color integers.
 */
package com.garmerel.boutir.activity.order.models

data class EasyParcelOrderModel(val state: Boolean, val titleColor: Int, val subTitleColor: Int)
