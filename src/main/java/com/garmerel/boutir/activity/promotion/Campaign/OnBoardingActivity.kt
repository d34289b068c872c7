/*
 * Shows a swipeable, non-looping pager of onboarding images and reveals the button bar only on the
 * last page. A boolean intent extra picks the mode. When it is set, the skip button is hidden, the
 * main button shows the done text, and tapping it just closes the screen. Otherwise each button
 * posts a sticky NewFeatureClickedCallBack before finishing: true for create and false for skip.
 * The page list is built lazily and is used both to fill the pager and to find which page is last.
 */
package com.garmerel.boutir.activity.promotion.Campaign

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.viewpager2.widget.ViewPager2
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.promotion.Adapter.ImageAdapter
import com.garmerel.boutir.activity.promotion.Models.CampaignOnBoardModel
import com.garmerel.boutir.app.EventConstantForStore
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.widget.theme.ThemeButton
import com.garmerel.boutir.widget.theme.ThemeLinearLayout
import com.zhpan.bannerview.BannerViewPager
import com.zhpan.bannerview.BaseViewHolder
import org.greenrobot.eventbus.EventBus

class OnBoardingActivity : BasicActivity()
{
    companion object
    {
        // Intent extra key. Passing true hides skip and makes the main button close the screen
        // without posting an event.
        const val HIDDENSKIPKEY = "HIDDENSKIPKEY"
    }

    override fun setLayout(): Int?
    {
        return R.layout.activity_on_boarding
    }

    override fun onBindView(savedInstanceState: Bundle?)
    {
        initCommon()
        initEvent()
    }

    override fun onResume()
    {
        super.onResume()

        //Statusbar
        AppUtils.shared.setStatusBarColor(this, R.color.Color_Campaign_New_Feature)
    }

    //<editor-fold desc="Private Variable">
    private lateinit var viewPagerHorizontal: BannerViewPager<CampaignOnBoardModel, BaseViewHolder<CampaignOnBoardModel>>
    /**
     * Built once on first access. The same list fills the pager through create() and sets the last
     * index used in onPageSelected, so the two always agree.
     */
    private val itemArray: List<CampaignOnBoardModel> by lazy {
        return@lazy CampaignOnBoardModel.createData()
    }
    /**
     * Stays false when the extra is absent, so the default mode shows skip and both buttons post
     * events.
     */
    private var isHiddenSkip = false
    //</editor-fold>

    //<editor-fold desc="Init View">
    private fun initCommon()
    {
        isHiddenSkip = intent.getBooleanExtra(HIDDENSKIPKEY, false)

        //Button
        findViewById<AppCompatButton>(R.id.skipButton).visibility = when(isHiddenSkip)
        {
            true -> { View.GONE }
            false -> { View.VISIBLE }
        }

        findViewById<ThemeButton>(R.id.createCampaignButton).text = when(isHiddenSkip)
        {
            true -> { getString(R.string.TXT_APP_Done) }
            false -> { getString(R.string.TXT_Tier_New_Feature_Create_Title) }
        }

        //Adapter
        viewPagerHorizontal = findViewById(R.id.newFeatureViewPager)
        val imageAdapter = ImageAdapter()
        // Looping is off, so the last page is a real end and swiping past it cannot wrap back to
        // the first page.
        val viewPagerChecker = viewPagerHorizontal.setCanLoop(false)
            .setIndicatorMargin(0, 0, 0, 100)
            .setIndicatorSliderGap(10)
            .setIndicatorSlideMode(2)
            .setIndicatorSliderColor(ColorUtils.shared.getColor(this, R.color.greyAA), ColorUtils.shared.getColor(this, R.color.white))
            .setAdapter(imageAdapter)

        viewPagerChecker.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback()
        {
            override fun onPageSelected(position: Int)
            {
                super.onPageSelected(position)

                // For example, with three items the button bar shows only at position 2, and
                // swiping back to 0 or 1 hides it again.
                when (position)
                {
                    itemArray.size - 1 ->
                    {
                        findViewById<ThemeLinearLayout>(R.id.buttonContainerView).visibility = View.VISIBLE
                    }

                    else ->
                    {
                        findViewById<ThemeLinearLayout>(R.id.buttonContainerView).visibility = View.GONE
                    }
                }
            }

        }).create(itemArray)

    }
    //</editor-fold>

    //<editor-fold desc="Click Event">
    private fun initEvent()
    {
        findViewById<ThemeButton>(R.id.createCampaignButton).setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(p0: View?)
            {
                // In hidden-skip mode no event is posted and the activity only finishes.
                if (isHiddenSkip.not())
                {
                    // Posted as sticky so a subscriber that registers after this activity finishes
                    // still receives the create choice.
                    EventBus.getDefault().postSticky(EventConstantForStore.NewFeatureClickedCallBack(true))
                }

                finish()
            }

        })

        findViewById<AppCompatButton>(R.id.skipButton).setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(p0: View?)
            {
                // The false value marks the skip choice, which sets it apart from the create
                // button's true.
                EventBus.getDefault().postSticky(EventConstantForStore.NewFeatureClickedCallBack(false))
                finish()
            }

        })
    }
    //</editor-fold>
}
