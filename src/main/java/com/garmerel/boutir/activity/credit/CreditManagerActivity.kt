package com.garmerel.boutir.activity.credit

/**
 * Event key for refreshing credit after a top-up; sender and receiver must use this exact string.
 */
val topUpRefreshCreditKey = "TopUpManagerRefreshCreditKey"
