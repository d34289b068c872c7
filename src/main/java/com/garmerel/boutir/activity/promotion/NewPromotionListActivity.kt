/*
 * Shows a two-tab pager of active and inactive coupons, with a header that reflects the selected
 * tab and the remaining quota. onBindView wires the toolbar, builds the pager and its tab
 * mediator, and then loads coupons; a true value on the "UPDATE_COUPON_LIST_KEY" bus reloads them.
 * getCoupons fetches off the main thread, flags each coupon by list, and pushes both lists into
 * the view model's data sources. It then resets the header to tab 0. quotaRemaining starts from
 * the intent extra and is replaced by the fetched value after each successful load.
 */
package com.garmerel.boutir.activity.promotion

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.viewmodels.NewPromotionListViewModel
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getCoupons
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import kotlinx.android.synthetic.main.activity_new_promotion_list.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

class NewPromotionListActivity : BasicActivity() {
    /**
     * Assigned in setViewPager, which onBindView calls before anything reads it.
     */
    private lateinit var newPromotionListAdapter: NewPromotionListAdapter
    internal val viewModel by viewModel<NewPromotionListViewModel>()
    /**
     * Read by updateHeaderText and passed to the create screen, so both show the latest value: the
     * extra at first, then the server value.
     */
    var quotaRemaining = 0
    private var tabTitleList = listOf(
        R.string.TXT_FB_Messenger_Bot_Instance_Tab_Active_Title,
        R.string.TXT_Promotion_Code_Inactive
    )

    /**
     * Sum of both lists from the last successful load.
     */
    private var totalCouponCount = 0

    /**
     * The page count is fixed at 2 and must match tabTitleList, because the mediator looks up each
     * tab title by the page position.
     */
    class NewPromotionListAdapter(activity: NewPromotionListActivity) :
        FragmentStateAdapter(activity) {
        override fun getItemCount(): Int {
            return 2
        }

        override fun createFragment(position: Int): Fragment {
            return NewPromotionListTabFragment.getInstance(position)
        }

    }

    override fun onBindView(savedInstanceState: Bundle?) {
        // Falls back to 0 when the extra is missing.
        quotaRemaining = intent.getIntExtra("quota", 0) // from previous page
        toolbar.leftIconView.setOnShakeProofClickListener { onBackPressed() }
        // Opens the coupon editor in create mode and hands it the current quota.
        toolbar.rightTextView.setOnShakeProofClickListener {
            startActivity<CouponInfoNewActivity>(
                "mode" to CouponInfoNewActivity.Mode.Create,
                "quota" to quotaRemaining
            )
        }
        setViewPager()
        // The header is filled only once this load finishes, since only the collect block calls
        // updateHeaderText(0).
        getCoupons()

        // Bound to this activity's lifecycle, and false values are ignored.
        LiveEventBus.get("UPDATE_COUPON_LIST_KEY", Boolean::class.java).observe(this) {
            if (it) {
                getCoupons()
            }
        }
    }

    override fun setLayout(): Int = R.layout.activity_new_promotion_list

    private fun setViewPager() {
        newPromotionListAdapter = NewPromotionListAdapter(this)
        promoViewPager.adapter = newPromotionListAdapter
        // Swiping is disabled, so pages change only through tab taps.
        promoViewPager.isUserInputEnabled = false
        linkTabLayoutWithViewPager()
        promoViewPager.currentItem = 0
        // Keeps the header in step with the tab the user picks.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                updateHeaderText(tab!!.position)
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

            override fun onTabReselected(tab: TabLayout.Tab?) {

            }
        })
    }

    /**
     * Position 0 shows the active title and the quota text, and 1 shows the inactive title with
     * the value hidden; any other position leaves the header unchanged. The template is wrapped in
     * parentheses before being formatted with quotaRemaining as its argument.
     */
    fun updateHeaderText(position: Int) {
        if (position == 0) {
            titleText.text = getString(R.string.TXT_PROMOTION_Active_Coupon)
            val templateText = resources.getString(R.string.TXT_PROMOTION_Quota_Remaining)
            val quotaText = String.format("($templateText)", quotaRemaining)
            valueText.text = quotaText
            valueText.visibility = View.VISIBLE
        }
        if (position == 1) {
            titleText.text = getString(R.string.TXT_PROMOTION_Inactive_Coupon)
            valueText.visibility = View.GONE
        }
    }

    private fun linkTabLayoutWithViewPager() {
        // Each tab takes its title from tabTitleList at the same index as its page.
        val tabLayoutMediator = TabLayoutMediator(tabLayout, promoViewPager,
            TabLayoutMediator.TabConfigurationStrategy { tab, position ->
                tab.text = resources.getString(tabTitleList[position])
            })
        tabLayoutMediator.attach()
    }

    private fun getCoupons() {
        lifecycleScope.launch {
            flow {
                // The second element of the returned pair carries an error, which is thrown so the
                // catch block handles it.
                val shared = RxServiceFactory.shared
                val pair = shared.getCoupons(1000)
                pair.second?.let { throw it }
                emit(pair)
            }
                // run this block on IO thread
                .flowOn(Dispatchers.IO)
                // observe events running on UI thread
                .onStart { showLoading() }
                .catch {
                    // On failure the data sources are not updated, so the previously shown lists
                    // stay, and a dialog appears only when the error has a message.
                    hideLoading()
                    it.message?.let { message -> showMessageDialog(message) }
                }
                .collect { triplet ->
                    // get both active & inactive coupons

                    val data = triplet.first
                    // data holds the quota, the active list and the inactive list; when it is null
                    // the quota becomes 0 and both lists become empty.
                    quotaRemaining = data?.first ?: 0
                    val activeCoupons = data?.second ?: emptyList()
                    activeCoupons.forEach {
                        it.isInvalidation = false
                    }
                    // The isInvalidation flag is set first, so subscribers receive coupons already
                    // marked false for active and true for inactive.
                    viewModel.activeDataSource.onNext(activeCoupons)

                    val inactiveCoupons = data?.third ?: emptyList()
                    inactiveCoupons.forEach {
                        it.isInvalidation = true
                    }

                    viewModel.inactiveDataSource.onNext(inactiveCoupons)
                    totalCouponCount = activeCoupons.size.plus(inactiveCoupons.size)

                    hideLoading()
                    // Always shows the tab 0 header, even if another tab is selected.
                    updateHeaderText(0)
                }
        }
    }
}
