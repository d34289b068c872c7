/*
 * Declares the string-map alias used as order-history row data.
 */
@file:JvmName("PeopleMemberDetailsHeaderCellKt")

package com.garmerel.boutir.activity.people.cells

typealias PeopleMemberOrderHistoryResult = HashMap<String, String>
