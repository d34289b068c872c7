/*
 * Serializable state pairing a mutable list of performance ads with a refresh flag.
 */
package com.garmerel.boutir.activity.google.viewModels

import com.garmerel.boutir.activity.google.models.PerformanceAdModel

import java.io.Serializable

data class GoogleAdListFormModel(var googleAdList: MutableList<PerformanceAdModel> = mutableListOf(), var isRefresh: Boolean = false):Serializable
