/*
 * Holds one string key naming the ShipAny registration result data.
 */
package com.garmerel.boutir.app

const val RegisterShipAnyResultDataKey = "RegisterShipAnyResultData"
