/*
 * Feeds a ViewPager2 exactly three pages, each a GoogleAdsPerformanceFragment built from its
 * position 0, 1 or 2.
 */
package com.garmerel.boutir.activity.google

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.garmerel.boutir.activity.base.BasicActivity

class GoogleAdPerformanceAdapter(activity: BasicActivity): FragmentStateAdapter(activity) {

    override fun createFragment(position: Int): Fragment = GoogleAdsPerformanceFragment.getInstance(position)

    override fun getItemCount() = 3

}
