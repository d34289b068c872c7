/*
 * Shows one tab of Google ad campaigns, chosen by the position argument, as a paged,
 * pull-to-refresh list backed by GoogleAdsPerformanceViewModel. When the view is created, the
 * fragment reads the position, sets the empty-state text and subscribes to an event-bus channel.
 * After that it wires refresh, load-more and the view model's LiveData. Loads start from onResume,
 * swipe-to-refresh, load-more or a bus event. Each list emission rebuilds the cells, and tapping a
 * cell opens GoogleAdDetailActivity with the ad key and this fragment's bus key.
 */
package com.garmerel.boutir.activity.google

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.jaychang.srv.OnLoadMoreListener
import com.jaychang.srv.SimpleCell
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicFragment
import com.garmerel.boutir.activity.facebook.FaceBookAd.cells.FacebookAdCampaignCell
import com.garmerel.boutir.activity.google.models.PerformanceAdModel
import com.garmerel.boutir.activity.google.viewModels.GoogleAdListFormModel
import com.garmerel.boutir.activity.google.viewModels.GoogleAdsPerformanceViewModel
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.utils.ColorUtils
import kotlinx.android.synthetic.main.fragment_google_ads_performance.view.*
import org.jetbrains.anko.internals.AnkoInternals
import org.koin.androidx.viewmodel.ext.android.viewModel

class GoogleAdsPerformanceFragment: BasicFragment() {
    private val googleAdsViewModel: GoogleAdsPerformanceViewModel by viewModel()
    /**
     * Bus channel key. It is handed to the detail screen in its extras, and Pairs posted on it are
     * handled in initCommon.
     */
    private val refreshGoogleAdsList = "RefreshGoogleAdsListKey"

    companion object {
        const val ARG_POSITION = "position"

        /**
         * The tab index lives in the arguments so it survives recreation. initCommon reads it with
         * requireArguments, which throws if a fragment was created without this factory.
         */
        fun getInstance(position: Int): Fragment {
            val fragment = GoogleAdsPerformanceFragment()
            val bundle = Bundle()
            bundle.putInt(ARG_POSITION, position)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_google_ads_performance, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initCommon()
        initEvent()
    }

    override fun onResume() {
        super.onResume()

        // Fetches only while the container reports no content, so resuming over a list that is
        // already shown does not request it again.
        if (requireView().refreshContainerView.isEmpty()) {
            googleAdsViewModel.onLoadData()
        }
    }

    private fun initCommon() {
        // Must be set before updateUI, which picks the empty message from this position.
        googleAdsViewModel.position = requireArguments().getInt(ARG_POSITION)
        updateUI()
        // A Boolean first value asks for a reload; otherwise the second value is an updated ad to refresh
        LiveEventBus
            .get(refreshGoogleAdsList, Pair::class.java)
            .observe(viewLifecycleOwner, Observer { (refresh: Any?, item: Any?) ->
                if (refresh is Boolean) {
                    // A Boolean false is ignored. True shows the swipe indicator and runs a full
                    // reload, the same call pull-to-refresh makes.
                    if (refresh as Boolean) {
                        requireView().refreshContainerView.isHiddenSwipeRefresh(false)
                        googleAdsViewModel.onLoadData()
                    }
                } else if (item is PerformanceAdModel){
                    // Refreshes a single ad in the view model without refetching the list.
                    googleAdsViewModel.onRefreshItem(item)
                }
            })
    }

    private fun initEvent() {
        requireView().refreshContainerView.getSwipeRefreshView()?.setOnRefreshListener {
            googleAdsViewModel.onLoadData()
        }
        // Load-more fires only while hasNextPage is true and requests with isRefresh = false.
        // bindData then forwards the model's isRefresh to setCells alongside the cells.
        requireView().refreshContainerView.recyclerView.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                requireView().refreshContainerView.isHiddenLoadingStatus(false)
                googleAdsViewModel.onLoadData(isRefresh = false)
            }
            override fun shouldLoadMore(): Boolean {
                return googleAdsViewModel.hasNextPage
            }
        })

        // On Failure bindData does not run, so the swipe and loading indicators are reset here. A
        // dialog appears only when the throwable carries a message.
        googleAdsViewModel.loadingStatus.observe(viewLifecycleOwner, Observer {
            when(it) {
                is OutputProtocolType.Loading -> {
                    showLoading()
                }
                is OutputProtocolType.Success -> {
                    hideLoading()
                }
                is OutputProtocolType.Failure -> {
                    hideLoading()
                    updateStatusView()
                    it.throwable.message?.run {
                        showMessageDialog(this)
                    }
                }
                else -> {}
            }
        })

        googleAdsViewModel.googleAdListLiveData.observe(viewLifecycleOwner, Observer {
            bindData(it)
        })
    }

    private fun updateUI() {
        ( when(googleAdsViewModel.position) {
            0 -> R.string.TXT_Facebook_Ad_Performance_Active_Empty_Msg
            1 -> R.string.TXT_Facebook_Ad_Performance_Scheduled_Empty_Msg
            2 -> R.string.TXT_Facebook_Ad_Performance_Completed_Empty_Msg
            else -> return
        }).also { requireView().refreshContainerView.setEmptyString(it) }

        // The colour is applied only when mActivity is non-null.
        mActivity?.run {
            requireView().refreshContainerView.emptyHintView.setTextColor(ColorUtils.shared.getColor(this, R.color.COLOR_Dim_Green_Tab))
        }
    }

    private fun updateStatusView() {
        // Called both after binding and on failure, so neither indicator stays visible once a load
        // ends.
        requireView().refreshContainerView.isHiddenSwipeRefresh()
        requireView().refreshContainerView.isHiddenLoadingStatus()
    }

    private fun bindData(itemModel: GoogleAdListFormModel) {
        // Each ad becomes one campaign cell. Its click listener is cast to the Any-typed listener,
        // and the callback still receives the ad as PerformanceAdModel.
        ArrayList<SimpleCell<*, *>>().apply {
            addAll(itemModel.googleAdList
                .map {
                    FacebookAdCampaignCell(it).apply {
                        setOnCellClickListener(object : SimpleCell.OnCellClickListener<PerformanceAdModel> {
                            override fun onCellClicked(it: PerformanceAdModel) {
                                mActivity?.run {
                                    // Passes the ad key plus the bus key, so a Pair later posted
                                    // on that key reaches the observer in initCommon.
                                    AnkoInternals.internalStartActivity(this, GoogleAdDetailActivity::class.java, arrayOf(
                                        "AdDetailResultKey" to it.key,
                                        "DetailRefreshGoogleAdsListKey" to refreshGoogleAdsList
                                    ))
                                }
                            }
                        } as SimpleCell.OnCellClickListener<Any>)
                    }
                }
            )
        }.run { requireView().refreshContainerView.setCells(this, itemModel.isRefresh) }

        updateStatusView()
        // Runs after the cells are set, so an empty result shows the message chosen in updateUI.
        requireView().refreshContainerView.checkAndShowEmptyView()
    }
}
