/*
 * Lists four delivery service types, each with an identifier string matching its constant name.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.option

enum class DMShipAnyServiceType(val identifier: String) {
    sfDelivery("sfDelivery"),
    sfColdChain("sfColdChain"),
    ZTODelivery("ZTODelivery"),
    hkPostDelivery("hkPostDelivery")
}
