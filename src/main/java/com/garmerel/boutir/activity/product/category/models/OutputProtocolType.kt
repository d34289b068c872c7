/*
 * Sealed set of screen states: idle, loading, plain success, success carrying any value, success
 * that goes back or refreshes, and failure.
 */
package com.garmerel.boutir.activity.product.category.models

sealed class OutputProtocolType {
  object Normal : OutputProtocolType()
  object Loading: OutputProtocolType()
  object Success : OutputProtocolType()
  data class SuccessResult(val data: Any) : OutputProtocolType()
  object SuccessAndBack : OutputProtocolType()
  object SuccessRefresh : OutputProtocolType()

  data class Failure(val throwable: Throwable) : OutputProtocolType()
}
