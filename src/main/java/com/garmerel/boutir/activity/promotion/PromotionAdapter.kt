/*
 * Supplies a ViewPager2 with exactly two pages, each a PromotionNewTabFragment built for its
 * position.
 */
package com.garmerel.boutir.activity.promotion

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

class PromotionAdapter(activity: PromotionNewActivityV2): FragmentStateAdapter(activity) {
    override fun getItemCount(): Int = 2

    override fun createFragment(position: Int): Fragment {
        return PromotionNewTabFragment.getInstance(position)
    }
}
