/*
 * Pairs a StorePaymentOption with a createId, which defaults to zero.
 */
package com.garmerel.boutir.activity.store.models

data class PaymentOptionFormModel(var createId: Int = 0,
                                  var optionModel: StorePaymentOption)
