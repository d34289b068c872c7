/*
 * The five entry kinds a MarketingToolsModel row can take.
 */
package com.garmerel.boutir.activity.store.models

enum class MarketToolsType {
    header,
    gmc,
    fbe,
    fbMessenger,
    firework
}
