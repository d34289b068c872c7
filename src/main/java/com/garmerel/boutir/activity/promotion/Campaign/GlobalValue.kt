/*
 * Data holder wrapping one mutable Boolean flag, with data-class equality and copying.
 */
package com.garmerel.boutir.activity.promotion.Campaign

data class GlobalValue
(var check: Boolean)
{
}
