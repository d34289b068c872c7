/*
 * Wraps a CurrencyType and supplies the fixed set of supported currencies. currencyList builds a
 * fresh list in the same order on every call, and getCurrency searches it by currencyName, falling
 * back to an entry instead of failing.
 */
package com.garmerel.boutir.model

data class CurrencyModel(
        val currencyType: CurrencyType
){
    companion object{
        /**
         * The insertion order here is the order callers receive. HKD comes first and is the
         * default returned by getCurrency.
         */
        fun currencyList(): List<CurrencyModel>{
            val currencylist = mutableListOf<CurrencyModel>()
            currencylist.add(CurrencyModel(CurrencyType.HKD))
            currencylist.add(CurrencyModel(CurrencyType.MYR))
            currencylist.add(CurrencyModel(CurrencyType.IDR))
            currencylist.add(CurrencyModel(CurrencyType.INR))
            currencylist.add(CurrencyModel(CurrencyType.TWD))
            currencylist.add(CurrencyModel(CurrencyType.USD))
            currencylist.add(CurrencyModel(CurrencyType.GBP))
            currencylist.add(CurrencyModel(CurrencyType.SGD))
            currencylist.add(CurrencyModel(CurrencyType.AUD))
            currencylist.add(CurrencyModel(CurrencyType.PHP))
            currencylist.add(CurrencyModel(CurrencyType.EUR))
            currencylist.add(CurrencyModel(CurrencyType.CAD))
            currencylist.add(CurrencyModel(CurrencyType.THB))
            currencylist.add(CurrencyModel(CurrencyType.KRW))
            currencylist.add(CurrencyModel(CurrencyType.ZAR))
            currencylist.add(CurrencyModel(CurrencyType.NGN))
            return currencylist
        }

        /**
         * The match is exact and case-sensitive, so any unknown or differently cased code resolves
         * to the HKD entry. A miss builds the list twice.
         */
        fun getCurrency(code: String): CurrencyModel {
            return currencyList().firstOrNull { it.currencyType.currencyName == code } ?: currencyList().first()
        }
    }
}
