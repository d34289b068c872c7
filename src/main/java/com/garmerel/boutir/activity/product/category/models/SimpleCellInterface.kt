/*
 * One generic callback through which a cell passes a value of any type.
 */
package com.garmerel.boutir.activity.product.category.models

interface SimpleCellInterface {
  fun <T> callback(data: T)
}
