/*
 * Pairs each of five status constants with a fixed identifier string, exposed through identifier.
 */
package com.garmerel.boutir.activity.store.deliveryPayment

enum class OctopusStatusType(val identifier: String) {
    reject("LINKAGE_REJECT"),
    timeOut("REQUEST_TIMEOUT"),
    exists("LINKAGE_EXISTS"),
    accept("LINKAGE_ACCEPT"),
    success("REQUEST_ALREADY_SUCCESS")
}
