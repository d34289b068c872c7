/*
 * Pager adapter that shows one image per drawable resource id in tips, using a single simple-image
 * layout for every page.
 */
package com.garmerel.boutir.activity.product.widget

import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.garmerel.boutir.R

class TipsViewPagerAdapter(context: Context) : BasePagerAdapter(context) {

    /**
     * Starts empty, so the pager shows no pages until setData is called.
     */
    private var tips = listOf<Int>()

    override fun getCount(): Int {
        return tips.size
    }

    fun setData(tips: List<Int>) {
        this.tips = tips
        notifyDataSetChanged()
    }

    /**
     * POSITION_NONE makes ViewPager rebuild every page on notifyDataSetChanged, so new ids replace
     * pages that already exist.
     */
    override fun getItemPosition(`object`: Any): Int {
        return PagerAdapter.POSITION_NONE
    }

    override fun getLayoutId(position: Int): Int {
        return R.layout.view_simple_image
    }

    override fun onViewCreated(view: View, position: Int) {
        // Position is within 0 until tips.size because getCount reports that size.
        val tip = tips[position]
        view.findViewById<ImageView>(R.id.imageView).setImageResource(tip)
    }

}
