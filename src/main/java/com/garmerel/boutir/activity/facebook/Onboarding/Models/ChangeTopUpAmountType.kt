/*
 * Three top-up size tiers that resolve to a per-currency amount and a unit suffix, switched by the
 * ConfigManager top-up minimum flag. With the flag on, both lookups use per-currency tables and
 * fall back to the HKD entry. With the flag off, amounts are fixed and the unit lookup has no
 * fallback.
 */
package com.garmerel.boutir.activity.facebook.Onboarding.Models

import com.garmerel.boutir.manager.ConfigManager
import com.garmerel.boutir.manager.isEnableTopupMinimumAmount
import com.garmerel.boutir.model.CurrencyType

enum class ChangeTopUpAmountType {
    small,
    medium,
    larget;

    /**
     * Each enum constant holds its own identical copy of this map.
     */
    private val unitText: Map<String, String> = hashMapOf(
        CurrencyType.HKD.currencyName to "00",
        CurrencyType.MYR.currencyName to "0",
        CurrencyType.IDR.currencyName to "00"
    )

    /**
     * This is a getter, so the nested maps are rebuilt on every access.
     */
    private val businessAmountData: Map<ChangeTopUpAmountType, Map<String, Int>>
        get() = hashMapOf(
            small to hashMapOf(
                CurrencyType.MYR.currencyName to 50,
                CurrencyType.IDR.currencyName to 18000,
                CurrencyType.HKD.currencyName to 10
            ),
            medium to hashMapOf(
                CurrencyType.MYR.currencyName to 150,
                CurrencyType.IDR.currencyName to 50000,
                CurrencyType.HKD.currencyName to 30
            ),
            larget to hashMapOf(
                CurrencyType.MYR.currencyName to 250,
                CurrencyType.IDR.currencyName to 100000,
                CurrencyType.HKD.currencyName to 50
            )
        )

    /**
     * Example: medium with MYR gives 150, and medium with an unlisted currency gives the HKD value
     * 30. With the flag off, every currency gets 10, 30 or 50.
     */
    fun getBusinessAmount(currency: String): Int {
        var price = if (ConfigManager.shared.isEnableTopupMinimumAmount()) {
            val currencyMap = businessAmountData[this]
            val amount = currencyMap?.get(currency)
            // Falls back to the HKD amount when the currency has no positive entry
            when {
                amount == null -> businessAmountData[this]!![CurrencyType.HKD.currencyName]!!
                amount <= 0 -> businessAmountData[this]!![CurrencyType.HKD.currencyName]!!
                else -> amount
            }
        } else {
            when (this) {
                small -> 10
                medium -> 30
                larget -> 50
            }
        }
        return price
    }

    fun getUnitText(currency: String): String {
        if (ConfigManager.shared.isEnableTopupMinimumAmount()) {
            val unit = unitText[currency]
            return when {
                unit == null ->  unitText[CurrencyType.HKD.currencyName]!!
                unit.isEmpty() ->  unitText[CurrencyType.HKD.currencyName]!!
                else -> unit
            }
        } else {
            // An unlisted currency makes the !! throw NullPointerException, because this branch
            // has no HKD fallback.
            return unitText[currency]!!
        }
    }
}
