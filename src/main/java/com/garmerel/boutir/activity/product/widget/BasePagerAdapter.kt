/*
 * Builds each page fresh in instantiateItem, from getLayoutId(position) and then onViewCreated,
 * and adds it to the container. The page view itself is the key object, so destroyItem removes
 * that view and isViewFromObject compares by identity. Subclasses still supply getCount.
 */
package com.garmerel.boutir.activity.product.widget

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

/**
 * A pager adapter whose pages are plain layouts: each page inflates getLayoutId(position), then
 * onViewCreated fills it.
 */
abstract class BasePagerAdapter(val context: Context) : PagerAdapter() {

    abstract fun getLayoutId(position: Int): Int

    abstract fun onViewCreated(view: View, position: Int)

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(context).inflate(getLayoutId(position), container, false)
        onViewCreated(view, position)
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`
}
