/*
 * Shows a tabbed, paged list of Messenger bot instances for one media source type, loaded through
 * MessengerBotPerformanceViewModel. onBindView builds the tabs and wires tab selection,
 * pull-to-refresh and load-more to view model calls. It then observes instanceDataSource and turns
 * each result into cells through confirmCell, or clears the list through showNoResults. The view
 * model's isRefresh flag picks the loading indicator to show and hide: the swipe spinner for a
 * refresh, the bottom loading status otherwise. Tapping a cell opens the detail screen with that
 * cell's model.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot

import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.tabs.TabLayout
import com.jaychang.srv.OnLoadMoreListener
import com.jaychang.srv.kae.SimpleCell
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.facebook.MessengerBot.cells.BotInstanceAllCell
import com.garmerel.boutir.activity.facebook.MessengerBot.cells.BotInstanceMultipleCell
import com.garmerel.boutir.activity.facebook.MessengerBot.cells.BotInstanceViewCell
import com.garmerel.boutir.activity.facebook.MessengerBot.models.MessengerBotInstanceModel
import com.garmerel.boutir.activity.facebook.MessengerBot.models.type.MessengerMediaDataType
import com.garmerel.boutir.activity.facebook.MessengerBot.viewModels.MessengerBotPerformanceViewModel
import com.garmerel.boutir.manager.ApiResult
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import kotlinx.android.synthetic.main.activity_messenger_bot_performance.*
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class MessengerBotPerformanceActivity : BasicActivity() {

    private val sourceDataType by lazy {
        // A missing extra falls back to post, but a string that names no constant makes valueOf
        // throw IllegalArgumentException on first access.
        MessengerMediaDataType.valueOf(intent.getStringExtra("sourceDataTypeKey") ?: MessengerMediaDataType.post.name)
    }

    /**
     * Reading sourceDataType here forces the lazy intent lookup when the view model is first
     * created.
     */
    private val messengerBotPerformanceViewModel: MessengerBotPerformanceViewModel by viewModel {
        parametersOf(sourceDataType)
    }

    override fun setLayout(): Int? {
        return R.layout.activity_messenger_bot_performance
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        // Only post gets the post title; every other media type shares the live title.
        toolbar.title = when (sourceDataType) {
            MessengerMediaDataType.post -> getString(R.string.TXT_FB_Messenger_Bot_Instance_Post_Navigation_Title)
            else -> getString(R.string.TXT_FB_Messenger_Bot_Instance_Live_Navigation_Title)
        }

        toolbar.leftIconView.setOnShakeProofClickListener {
            onBackPressed()
        }.addTo()

        toolbar.rightTextView.setOnShakeProofClickListener {
            startActivity<FBPostLiveListActivity>(
                "createTypeKey" to sourceDataType.name
            )
        }.addTo()


        // tabTitleList is declared at the bottom of the class, but its initializer runs during
        // construction, so it is filled before onBindView. The three titles give positions 0 to 2,
        // which the when in onTabSelected relies on.
        tabTitleList.forEach {
            tabLayout.addTab(tabLayout.newTab().setText(it))
        }
        // The selection listener is attached later, so the first tab's state and empty text are
        // pushed by hand here.
        messengerBotPerformanceViewModel.selectIntanceTabType(0)

        recyclerBaseView.setEmptyString(R.string.TXT_FB_Messenger_Bot_Instance_Not_Active_Data)
        recyclerBaseView.isHiddenLoadingStatus()

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.let {
                    val position = it.position
                    messengerBotPerformanceViewModel.selectIntanceTabType(position)
                    // With three tabs the else branch is reached only if more titles are added to
                    // tabTitleList.
                    when (position) {
                        0 -> {
                            recyclerBaseView.setEmptyString(R.string.TXT_FB_Messenger_Bot_Instance_Not_Active_Data)
                        }
                        1 -> {
                            recyclerBaseView.setEmptyString(R.string.TXT_FB_Messenger_Bot_Instance_Not_Inactive_Data)
                        }
                        2 -> {
                            recyclerBaseView.setEmptyString(R.string.TXT_FB_Messenger_Bot_Instance_Not_Achieved_Data)
                        }

                        else -> {
                            recyclerBaseView.setEmptyString(R.string.TXT_APP_Msg_No_Data)
                        }
                    }
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?){
            }
        })

        recyclerBaseView.getSwipeRefreshView()?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // A refresh calls with no argument, while load-more passes false, so paging is
                // handled apart from a full reload.
                messengerBotPerformanceViewModel.getInstanceTSources()
            }
        })

        recyclerBaseView.recyclerView.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                // This checks hasMoreData again even though shouldLoadMore already tests it, so no
                // request is made once paging has ended.
                if (messengerBotPerformanceViewModel.hasMoreData) {
                    messengerBotPerformanceViewModel.getInstanceTSources(false)
                }
            }

            override fun shouldLoadMore(): Boolean {
                return messengerBotPerformanceViewModel.hasMoreData
            }
        })

        messengerBotPerformanceViewModel.instanceDataSource.observe(this, object : Observer<ApiResult<List<MessengerBotInstanceModel>>> {
            override fun onChanged(result: ApiResult<List<MessengerBotInstanceModel>>?) {
                when (result) {
                    is ApiResult.Loading -> {
                        // The indicator shown here is the one confirmCell hides after a Success,
                        // chosen by the same isRefresh flag.
                        if (messengerBotPerformanceViewModel.isRefresh) {
                            recyclerBaseView.isHiddenSwipeRefresh(false)
                        } else {
                            recyclerBaseView.isHiddenLoadingStatus(false)
                        }
                    }
                    is ApiResult.Success -> {
                        confirmCell(result.result)
                    }
                    is ApiResult.Error -> {
                        // The dialog appears only when the throwable has a message, but the list
                        // is cleared in either case.
                        result.throwable.message?.also {
                            showMessageDialog(it)
                        }
                        showNoResults()
                    }
                    else -> {
                        showNoResults()
                    }
                }
            }
        })

    }

    fun confirmCell(items: List<MessengerBotInstanceModel>) {
        val cells = mutableListOf<SimpleCell<MessengerBotInstanceModel>>()
        // An empty list shows the empty view only on a refresh. During load-more it falls through
        // and still goes through setCells.
        if (items.isEmpty()) {
            if(messengerBotPerformanceViewModel.isRefresh){
                showNoResults()
                return
            }
        }

        recyclerBaseView.removeAllCells()
        items.forEach { model ->
            val cell: SimpleCell<MessengerBotInstanceModel> = if(model.isSelectedAll()){
                BotInstanceAllCell(model)
            }
            else if(model.isMultiplePost()){
                BotInstanceMultipleCell(model)
            }
            else{
                BotInstanceViewCell(model)
            }
            cell.apply {
                setOnCellClickListener {
                    // The clicked cell's model is passed to MessengerBotDetailActivity under the
                    // "instanceModel" key.
                    startActivity<MessengerBotDetailActivity>("instanceModel" to it)
                }
                cells.add(this)
            }
        }
        recyclerBaseView.setCells(cells, messengerBotPerformanceViewModel.isRefresh)
        // This hides the same indicator that the Loading branch showed for this kind of load.
        if(messengerBotPerformanceViewModel.isRefresh){
            recyclerBaseView.isHiddenSwipeRefresh()
        }
        else{
            recyclerBaseView.isHiddenLoadingStatus()
        }
        recyclerBaseView.checkAndShowEmptyView()
    }

    /**
     * This is shared by Error results, unmatched results and an empty refresh. It leaves the empty
     * text set for the current tab visible.
     */
    private fun showNoResults() {
        recyclerBaseView.removeAllCells()
        recyclerBaseView.checkAndShowEmptyView()
    }

    private var tabTitleList = listOf<Int>(
        R.string.TXT_FB_Messenger_Bot_Instance_Tab_Active_Title,
        R.string.TXT_FB_Messenger_Bot_Instance_Tab_Inactive_Title,
        R.string.TXT_FB_Messenger_Bot_Instance_Tab_Achieved_Title
    )
}
