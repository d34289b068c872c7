/*
 * Holds the data shown on the home page: the account, the last 7 days of store performance, tips
 * and the list of marketing tools. Pixel and merchant center ids are read from the account when
 * there is one. Messenger bot data is merged into the tool list, either by updating an existing
 * messenger entry or by inserting a new one.
 */
package com.garmerel.boutir.activity.store.viewmodels

import com.garmerel.boutir.activity.store.models.Account
import com.garmerel.boutir.activity.store.models.Last7DaysPerformance
import com.garmerel.boutir.activity.store.models.MarketToolsType
import com.garmerel.boutir.activity.store.models.MarketingToolsModel
import com.garmerel.boutir.activity.store.models.MessengerBotResponse
import com.garmerel.boutir.model.Tip

data class HomePageFormModel(
    var account: Account? = null,
    var storePerformance: Last7DaysPerformance? = null,
    var tips: List<Tip> = emptyList(),
    var marketToolsData: MutableList<MarketingToolsModel> = MarketingToolsModel.marketTools
) {
    fun getPixelId(): String? {
        return account?.fbPixelId
    }

    /**
     * Returns an empty string when the account or its id is null, whereas getPixelId passes the
     * null through.
     */
    fun getMerchantCenterId(): String {
        return account?.googleMerchantCenterID ?: ""
    }

    fun updateMessengerData(messengerBotResponse: MessengerBotResponse?) {
        val fbMessengerMarKetToolIndex = getMarketToolIndex(MarketToolsType.fbMessenger)
        // An existing messenger entry only has its content replaced, so the list keeps its length
        // and order.
        if (fbMessengerMarKetToolIndex > -1) {
            marketToolsData[fbMessengerMarKetToolIndex].content = messengerBotResponse
        } else {
            // Insert the messenger item before the firework item, or append it if there is none
            val messengerItemModel = MarketingToolsModel.messengerItemModel
            messengerItemModel.content = messengerBotResponse
            val fireworkMarketToolIndex = getMarketToolIndex(MarketToolsType.firework)
            if (fireworkMarketToolIndex > -1) {
                // For tools [A, firework, B], inserting at index 1 gives [A, messenger, firework,
                // B].
                marketToolsData.add(fireworkMarketToolIndex, messengerItemModel)
            } else {
                marketToolsData.add(messengerItemModel)
            }
        }
    }

    /**
     * Returns the position of the first item of the given type, or -1 if there is none; index
     * rises by one for each item visited.
     */
    private fun getMarketToolIndex(type: MarketToolsType): Int {
        var index = -1
        marketToolsData.forEach {
            index += 1
            if (it.type == type) {
                return index
            }
        }
        return -1
    }
}
