/*
 * Generic load state: success with possibly null data, loading, or failure with its throwable.
 */
package com.garmerel.boutir.activity.product.category.models

sealed class Resource<out T> {
  data class Success<T>(val data: T?) : Resource<T>()
  class Loading<T> : Resource<T>()
  data class Failure<T>(val throwable: Throwable) : Resource<T>()
}
