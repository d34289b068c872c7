/*
 * Four product-set change kinds, carrying no data beyond their names and order.
 */
package com.garmerel.boutir.manager

enum class ChangeProductSetType {
    normal,
    all,
    oneByOne,
    category
}
