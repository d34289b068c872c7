/*
 * Declares the navigation and action hooks that store cells call, so the hosting screen decides
 * what each tap does.
 */
package com.garmerel.boutir.activity.store.cells

interface Callback {
    fun goToStorePage()
    fun goToPromotionPage()
    fun goToEditStorePage()
    fun goFacebookAdPerformance()
    fun goGoogleAdPerformance()
    fun shareStore()
    fun goToMyPlanPage()
    fun showCampaignDetail()
    fun goToTips()
}
