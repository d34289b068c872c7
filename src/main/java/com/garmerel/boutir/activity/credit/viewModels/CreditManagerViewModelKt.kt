/*
 * Gives shorter aliases to the credit view model and the monthly spend amount.
 */
package com.garmerel.boutir.activity.credit.viewModels

typealias CreditViewModel = CreditManagerViewModel
typealias CurrentMonthSpendAmount = Double
