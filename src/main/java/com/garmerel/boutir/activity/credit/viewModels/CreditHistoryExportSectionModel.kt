/*
 * Pairs a mutable header string with a list of status models as one section.
 */
package com.garmerel.boutir.activity.credit.viewModels

import com.garmerel.boutir.activity.people.models.StatusModel

data class CreditHistoryExportSectionModel(var header: String, var items: List<StatusModel> = listOf())
