/*
 * Full-screen dialog that pages through a list of tip images, with an indicator bound to the
 * pager. Skip and OK both dismiss it. Page selection decides which of the two buttons shows: OK
 * appears only on the last page.
 */
package com.garmerel.boutir.activity.product.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.garmerel.boutir.R
import kotlinx.android.synthetic.main.view_pin_and_move_tips.*

class PinAndMoveTipsView(context: Context, private val tipImages: List<Int>) :
        Dialog(context, R.style.FullScreenDialogTheme) {

    private lateinit var tipsViewPagerAdapter: TipsViewPagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.view_pin_and_move_tips)

        // The adapter is attached and the indicator is bound before setData, so the pages and
        // indicator both follow the same adapter when the images arrive.
        tipsViewPagerAdapter = TipsViewPagerAdapter(context)
        tipsViewPager.adapter = tipsViewPagerAdapter

        indicatorView.setupWithViewPager(tipsViewPager, true)

        tipsViewPagerAdapter.setData(tipImages)

        skipButton.setOnClickListener {
            dismiss()
        }

        okButton.setOnClickListener {
            dismiss()
        }

        tipsViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // With three images, selecting position 2 (size - 1) hides Skip and shows OK;
            // selecting position 0 or 1 does the reverse. This runs only on a page change, not
            // when the dialog first opens.
            override fun onPageSelected(position: Int) {
                skipButton.visibility =
                    if (position == tipImages.size - 1) View.GONE else View.VISIBLE
                okButton.visibility = if (position == tipImages.size - 1) View.VISIBLE else View.GONE
            }
        })
    }
}
