/*
 * Hosts a two-page pager for creating ads and viewing drafts, with tabs linked by
 * TabLayoutMediator and swiping turned off. The opening page comes from an intent extra. Tapping
 * the info card opens a feature checklist in the browser. On destroy it closes the Koin scope for
 * the ad-creation section and logs the result only in debug builds; a failure is caught, so
 * super.onDestroy still runs.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd

import android.os.Bundle
import android.util.Log
import androidx.cardview.widget.CardView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.jakewharton.rxbinding4.view.clicks
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.di.DataModuleScope
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.OpenUrlUtils
import org.koin.android.ext.android.getKoin

class CreateFBAdTypeMenuActivity : BasicActivity() {
    companion object {
        /**
         * Intent extra key giving the page index to open first.
         */
        const val TAB_POSITION = "position"
        /**
         * Index of the drafts page, matching the drafts title at index 1 of tabTitleList.
         */
        const val DRAFT_POSITION = 1
    }

    private lateinit var createFBAdTypeMenuAdapter: CreateFBAdTypeMenuAdapter
    private var tabTitleList = listOf(R.string.TXT_Facebook_Ads_Create_Ad_Title, R.string.TXT_Facebook_Ads_Drafe_Ad_Title)

    override fun setLayout() = R.layout.activity_create_fb_type_menu

    override fun onBindView(savedInstanceState: Bundle?) {
        needBackButton = true
        setViewPager()
        findViewById<CardView>(R.id.readInfoCardView).clicks().subscribe {
            openCreateAdsListUrl()
        }.addTo()
    }

    override fun onDestroy() {
        try {
            // Any exception here, such as a missing scope, is swallowed and logged only in debug
            // builds.
            getKoin().getScope(DataModuleScope.createFBAdScopeSection.sectionId).close()

            if (AppUtils.shared.isDebug()) {
                Log.i(CreateFBAdTypeMenuActivity::class.java.simpleName, "scope 銷毀 成功")
            }
        } catch (e: Exception) {
            val message = "scope 銷毀異常 -> $e"
            if (AppUtils.shared.isDebug()) {
                Log.i(CreateFBAdTypeMenuActivity::class.java.simpleName, message)
            }
        }

        super.onDestroy()
    }

    private fun setViewPager() {
        createFBAdTypeMenuAdapter = CreateFBAdTypeMenuAdapter(this)
        findViewById<ViewPager2>(R.id.adViewPager).adapter = createFBAdTypeMenuAdapter
        // With swiping off, the only way to switch pages is tapping a tab.
        findViewById<ViewPager2>(R.id.adViewPager).isUserInputEnabled = false
        linkTabLayoutWithViewPager()

        //指定position
        val indexPosition = this.intent.getIntExtra(TAB_POSITION, 0)
        findViewById<ViewPager2>(R.id.adViewPager).setCurrentItem(indexPosition)
    }

    private fun linkTabLayoutWithViewPager() {
        TabLayoutMediator(
            findViewById<TabLayout>(R.id.tabLayout),
            findViewById<ViewPager2>(R.id.adViewPager),
            TabLayoutMediator.TabConfigurationStrategy { tab, position ->
                tab.text = resources.getString(tabTitleList[position])
            }).attach()
    }

    private fun openCreateAdsListUrl() {
        OpenUrlUtils.shared.openBrowser("https://link.shopapp.example/ssad-feature-checklist")
    }

}
