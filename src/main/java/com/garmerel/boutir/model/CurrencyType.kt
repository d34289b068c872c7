/*
 * Maps each supported store currency to its three-letter code, a flag drawable and a label string
 * resource. Callers pick an entry and read its resource IDs to draw the flag and label.
 */
package com.garmerel.boutir.model

import com.garmerel.boutir.R

/**
 * Both icon and note hold Android resource IDs from R, not resolved images or text, so they need a
 * Context to become visible content. Each currencyName repeats its constant's name, so name and
 * currencyName agree for every entry.
 */
enum class CurrencyType(val currencyName: String, val icon: Int, val note: Int) {
    /**
     * values() returns the entries in this declared order, so a list built from it starts with USD
     * and ends with IDR.
     */
    USD("USD", R.drawable.flag_usd, R.string.TXT_STORE_Currency_USD),
    GBP("GBP", R.drawable.flag_united_kingdom, R.string.TXT_STORE_Currency_GBP),
    TWD("TWD", R.drawable.flag_twd, R.string.TXT_STORE_Currency_TWD),
    SGD("SGD", R.drawable.flag_sgd, R.string.TXT_STORE_Currency_SGD),
    MYR("MYR", R.drawable.flag_myd, R.string.TXT_STORE_Currency_MYR),
    AUD("AUD", R.drawable.flag_australia, R.string.TXT_STORE_Currency_AUD),
    HKD("HKD", R.drawable.flag_hkd, R.string.TXT_STORE_Currency_HKD),
    PHP("PHP", R.drawable.flag_philippines, R.string.TXT_STORE_Currency_PHP),
    EUR("EUR", R.drawable.flag_european_union, R.string.TXT_STORE_Currency_EUR),
    CAD("CAD", R.drawable.flag_canada, R.string.TXT_STORE_Currency_CAD),
    THB("THB", R.drawable.flag_thai, R.string.TXT_STORE_Currency_Thai),
    INR("INR", R.drawable.flag_inr, R.string.TXT_STORE_Currency_INR),
    KRW("KRW", R.drawable.flag_krw, R.string.TXT_STORE_Currency_KRW),
    ZAR("ZAR", R.drawable.flag_zar, R.string.TXT_STORE_Currency_ZAR),
    NGN("NGN", R.drawable.flag_ngn, R.string.TXT_STORE_Currency_NGN),
    IDR("IDR", R.drawable.flag_idr, R.string.TXT_STORE_Currency_IDR);
}
