/*
 * Supplies the menu's two pager pages, each a tab fragment built for its position.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

class CreateFBAdTypeMenuAdapter(fa: CreateFBAdTypeMenuActivity) : FragmentStateAdapter(fa) {

    override fun getItemCount(): Int {
        // Must stay equal to the number of tab titles in the activity.
        return 2
    }

    override fun createFragment(position: Int): Fragment {
        return CreateFBAdTypeMenuTabFragment.getInstance(position)
    }
}
