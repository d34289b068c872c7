/*
 * Shows one tab of paged ad campaign results, picking the active, scheduled or completed filter
 * from the position argument. On every resume, initCommon sets that tab's empty message, wires
 * pull-to-refresh and load-more, and fetches a page. setFilter maps the position to a filter,
 * loadData requests it off the main thread, and bindData turns the result into clickable cells.
 * The cursor and hasNextPage fields carry paging state between requests: refresh clears the
 * cursor, and a reply with more pages advances it.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.jaychang.srv.OnLoadMoreListener
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicFragment
import com.garmerel.boutir.activity.facebook.FaceBookAd.cells.FacebookAdCampaignCell
import com.garmerel.boutir.activity.promotion.Models.ViewCampaignType
import com.garmerel.boutir.manager.pageLoadSize
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getFacebookAdPerformance
import com.garmerel.boutir.model.FacebookAdCampaignModel
import com.garmerel.boutir.model.FacebookAdPerformanceModel
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.widget.RefreshRecycleView
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers
import org.jetbrains.anko.startActivity

class FacebookAdPerformanceFragment: BasicFragment() {

    companion object {

        const val ARG_POSITION = "position"

        /**
         * The position stored here is read back in initCommon and decides the tab's empty message
         * and filter.
         */
        fun getInstance(position: Int): Fragment = FacebookAdPerformanceFragment().also {
            it.arguments = Bundle().apply {
                putInt(ARG_POSITION, position)
            }
        }

    }

    /**
     * Next-page token; empty means the next request fetches the first page.
     */
    private var cursor: String = ""
    private var position = 0
    /**
     * Read by shouldLoadMore. It is cleared before every request and set again only when a reply
     * reports more pages, so load-more cannot fire while a request is pending.
     */
    private var hasNextPage: Boolean = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_facebook_ad_performance, container, false)
    }

    override fun onResume() {
        super.onResume()

        // This runs on every resume, not only once, so listeners are set again and a page is
        // fetched each time the fragment comes back.
        initCommon()
    }

    private fun initCommon() {
        position = requireArguments().getInt(ARG_POSITION)

        // Any position other than 0, 1 or 2 returns here, so no listeners are set and nothing
        // loads.
        when (position) {
            0 -> requireView().findViewById<RefreshRecycleView>(R.id.refreshContainerView).setEmptyString(R.string.TXT_Facebook_Ad_Performance_Active_Empty_Msg)
            1 -> requireView().findViewById<RefreshRecycleView>(R.id.refreshContainerView).setEmptyString(R.string.TXT_Facebook_Ad_Performance_Scheduled_Empty_Msg)
            2 -> requireView().findViewById<RefreshRecycleView>(R.id.refreshContainerView).setEmptyString(R.string.TXT_Facebook_Ad_Performance_Completed_Empty_Msg)
            else -> return
        }

        mActivity?.run {
            requireView().findViewById<RefreshRecycleView>(R.id.refreshContainerView).emptyHintView.setTextColor(
                ColorUtils.shared.getColor(
                this@run,
                R.color.COLOR_Dim_Green_Tab))
        }

        requireView().findViewById<RefreshRecycleView>(R.id.refreshContainerView).getSwipeRefreshView()?.run {
            setOnRefreshListener {
                // Clearing the cursor makes setFilter fetch the first page again.
                cursor = ""
                setFilter(position)
            }
        }

        requireView().findViewById<RefreshRecycleView>(R.id.refreshContainerView).recyclerView.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                requireView().findViewById<RefreshRecycleView>(R.id.refreshContainerView).isHiddenLoadingStatus(false)
                setFilter(position)
            }
            override fun shouldLoadMore() = hasNextPage
        })

        setFilter(position)
    }

    private fun setFilter(position: Int) {
        // This calls onDestroy on the base fragment's autoDisposable before each new load. The new
        // subscription is handed over through addTo in loadData.
        autoDisposable.onDestroy()

        when (position) {
            // current
            0 -> loadData(ViewCampaignType.ongoing.identifier, cursor)

            // upcoming
            1 -> loadData(ViewCampaignType.scheduled.identifier, cursor)

            // finish
            2 -> loadData(ViewCampaignType.finished.identifier, cursor)

        }
    }

    private fun loadData(filter: String, cursor: String) {
        val page_size = pageLoadSize

        hasNextPage = false

        addTo(RxServiceFactory.shared.getFacebookAdPerformance(
            filter,
            page_size,
            cursor
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onNext = {
                    if (it.throwable != null) {
                        showMessageDialog(it.throwable.message)
                        updateStatusView()
                    }

                    it.result?.run {
                        bindData(this)

                        // The cursor is advanced only after bindData, so bindData still sees the
                        // cursor that was used for this request.
                        if (this.hasMore) {
                            this@FacebookAdPerformanceFragment.cursor = this.cursor
                            this@FacebookAdPerformanceFragment.hasNextPage = true
                        }
                    }
                    updateStatusView()
                },
                onError = {
                    it.message?.run {
                        showMessageDialog(this)
                    }
                    updateStatusView()
                }
            ))
    }

    /**
     * This hides both the pull-to-refresh spinner and the load-more indicator after any reply or
     * error.
     */
    private fun updateStatusView() {
        requireView().findViewById<RefreshRecycleView>(R.id.refreshContainerView).isHiddenSwipeRefresh()
        requireView().findViewById<RefreshRecycleView>(R.id.refreshContainerView).isHiddenLoadingStatus()
    }

    private fun bindData(data: FacebookAdPerformanceModel) {
        val cells = mutableListOf<FacebookAdCampaignCell>()

        // If adModels is null, an empty cell list is still passed on, so the empty view check
        // below can run.
        data.adModels?.forEach {
            cells.add(FacebookAdCampaignCell(it).apply {
                setOnCellClickListener { item ->
                    if (item is FacebookAdCampaignModel) {
                        activity?.run {
                            // The campaign key is passed to the detail screen under the "adKey"
                            // extra.
                            startActivity<AdPerformanceDetailActivity>("adKey" to item.key)
                        }
                    }
                }
            })
        }

        // The second argument is true only while the cursor is still empty, which covers the first
        // page and any load after a refresh. For example, the first reply binds with true, and
        // once hasMore sets the cursor, the next page binds with false.
        requireView().findViewById<RefreshRecycleView>(R.id.refreshContainerView).setCells(cells, cursor.isEmpty())
        requireView().findViewById<RefreshRecycleView>(R.id.refreshContainerView).checkAndShowEmptyView()
    }

}
