/*
 * Pairs a marketing tool kind with optional content, and builds the default tool list.
 */
package com.garmerel.boutir.activity.store.models

data class MarketingToolsModel(
    var content: Any? = null,
    var type: MarketToolsType
) {
    companion object {
        /**
         * Being a getter, each access builds a fresh mutable list of new models in enum order,
         * with the messenger entry fourth.
         */
        val marketTools get() = mutableListOf(
            MarketingToolsModel(
                type = MarketToolsType.header
            ),
            MarketingToolsModel(
                type = MarketToolsType.gmc
            ),
            MarketingToolsModel(
                type = MarketToolsType.fbe
            ),
            messengerItemModel,
            MarketingToolsModel(
                type = MarketToolsType.firework
            )
        )

        val messengerItemModel get() = MarketingToolsModel(
            type = MarketToolsType.fbMessenger
        )
    }
}
