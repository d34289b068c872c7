/*
 * Enumerates ten FBE settings entry page types, and each identifier string equals its constant's
 * name, so homePage carries "homePage".
 */
package com.garmerel.boutir.activity.facebook.FBE

enum class FBESettingEnterPageType(val identifier: String) {
    homePage("homePage"),
    onBoardingFB("onBoardingFB"),
    onBoardingGoogle("onBoardingGoogle"),
    manager("manager"),
    extendAdFB("extendAdFB"),
    extendAdGoogle("extendAdGoogle"),
    createAdFB("createAdFB"),
    createAdGoogle("createAdGoogle"),
    performanceListFB("performanceListFB"),
    performanceListGoogle("performanceListGoogle")
}
