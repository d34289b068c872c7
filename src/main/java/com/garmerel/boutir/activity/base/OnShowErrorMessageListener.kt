/*
 * Callback contract with a single method that receives a message to show.
 */
package com.garmerel.boutir.activity.base

interface OnShowErrorMessageListener {

    fun showMessage(message: String)
}
