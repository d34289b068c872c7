/*
 * Enumerates six named destination values, with no data or behaviour attached.
 */
package com.garmerel.boutir.activity.google.viewModels

enum class ToNextPageType {
    toIntroduction,
    toCreateAd,
    toCreateAdAc,
    toMerchantCenter,
    toConnectGoogle,
    toMCReview
}
