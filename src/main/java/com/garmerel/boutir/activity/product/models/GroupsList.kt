/*
 * Serializable pair of mutable string lists for posted and nonposted groups, both starting empty.
 */
package com.garmerel.boutir.activity.product.models

import java.io.Serializable

data class GroupsList(
    var nonpostedgroup: MutableList<String> = mutableListOf(),
    var postedgroup: MutableList<String> = mutableListOf()
) : Serializable
