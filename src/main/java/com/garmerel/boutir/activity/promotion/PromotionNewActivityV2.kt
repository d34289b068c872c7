/*
 * Builds the promotion screen from two tabs linked to a ViewPager2 that cannot be swiped and is
 * backed by PromotionAdapter. Setup asks for an account credit refresh when no credit model is
 * cached. Shared Google ad data is cleared on each resume and on destroy, and destroy also closes
 * a Koin scope.
 */
package com.garmerel.boutir.activity.promotion

import android.os.Bundle
import android.util.Log
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.google.tools.GoogleAdCreateRepository
import com.garmerel.boutir.app.App
import com.garmerel.boutir.di.DataModuleScope
import com.garmerel.boutir.utils.AppUtils
import org.koin.android.ext.android.getKoin

class PromotionNewActivityV2 : BasicActivity() {

    private var promotionAdapter: PromotionAdapter? = null
    /**
     * Indexed by page position in linkTablayoutWithViewPager, so a position past these two entries
     * would throw.
     */
    private var tabTitleList = listOf(
        R.string.TXT_Promotion_Tab_Advertising,
        R.string.TXT_Promotion_Tab_In_Store_Promotion
    )

    override fun setLayout(): Int? {
        return R.layout.activity_promotion_v2
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        needBackButton = true
        setViewPager()

        // The refresh runs only when some link in the chain to creditModel is null.
        App.me.rxAccountCreditModel.value?.value?.creditModel ?: App.me.onUpdateAccountCredit()
    }

    override fun onResume() {
        super.onResume()
        GoogleAdCreateRepository.shared.onClearData()
    }

    override fun onDestroy() {
        super.onDestroy()

        GoogleAdCreateRepository.shared.onClearData()

        // Any exception from getting or closing the scope is caught, so onDestroy does not crash;
        // it is logged only in debug builds.
        try {
            this.getKoin()
                .getScope(DataModuleScope.createFBAdScopeSection.sectionId)
                .close()
            if (AppUtils.shared.isDebug()) Log.i(PromotionNewActivityV2::class.java.simpleName, "scope 被銷毀")

        } catch (e: Exception) {
            if (AppUtils.shared.isDebug()) Log.i(PromotionNewActivityV2::class.java.simpleName, "scope 重複被銷毀異常 -> $e")
        }
    }

    private fun setViewPager() {
        promotionAdapter = PromotionAdapter(this)
        findViewById<ViewPager2>(R.id.promotionViewPager).adapter = promotionAdapter
        findViewById<ViewPager2>(R.id.promotionViewPager).isUserInputEnabled = false // disable scroll / swipe

        linkTablayoutWithViewPager()
    }

    private fun linkTablayoutWithViewPager() {
        // attach() needs the pager's adapter already set, which setViewPager does first; it then
        // fills the tabs and keeps them in sync.
        TabLayoutMediator(
            findViewById<TabLayout>(R.id.tabLayout),
            findViewById<ViewPager2>(R.id.promotionViewPager)
        ) { tab, position -> tab.text = resources.getString(tabTitleList[position]) }
            .attach()
    }


}
