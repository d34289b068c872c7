/*
 * Gives a ViewPager2 three pages, each a FacebookAdPerformanceFragment built by getInstance for
 * position 0, 1 or 2.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.garmerel.boutir.activity.base.BasicActivity

class FacebookAdPerformanceAdapter(activity: BasicActivity): FragmentStateAdapter(activity){
    override fun createFragment(position: Int): Fragment {
        return FacebookAdPerformanceFragment.getInstance(position)
    }

    override fun getItemCount(): Int {
        return 3
    }
}
