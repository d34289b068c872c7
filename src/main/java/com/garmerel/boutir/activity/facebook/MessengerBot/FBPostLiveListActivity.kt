/*
 * Shows a Facebook post or live media list split into two status tabs, and lets the user pick
 * items that appear in a horizontal strip above the list before continuing to bot reply setup. The
 * media type read from the intent is passed to a Koin-built view model. The activity observes
 * three of that model's LiveData streams: selected items, the media list and loading status. Tab
 * changes, swipe refresh and load-more call back into the view model, and the results come back
 * through those observers. Both exits stage the selection on the view model first and then
 * navigate.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot

import android.os.Bundle
import androidx.core.view.isVisible
import com.google.android.material.tabs.TabLayout
import com.jaychang.srv.OnLoadMoreListener
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.facebook.FaceBookAd.tools.MessengerBotActionType
import com.garmerel.boutir.activity.facebook.MessengerBot.cells.FacebookMediaSourceImageViewCell
import com.garmerel.boutir.activity.facebook.MessengerBot.cells.FacebookMediaSourceViewCell
import com.garmerel.boutir.activity.facebook.MessengerBot.models.MediaSourceModel
import com.garmerel.boutir.activity.facebook.MessengerBot.models.type.MessengerMediaDataType
import com.garmerel.boutir.activity.facebook.MessengerBot.viewModels.FBPostLiveListViewModel
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.utils.BTThrowable
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import kotlinx.android.synthetic.main.activity_fb_post_live_list.*
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class FBPostLiveListActivity : BasicActivity() {

    /**
     * Falls back to post when the extra is absent, but valueOf throws IllegalArgumentException for
     * a name that is not in MessengerMediaDataType.
     */
    private val sourceDataType: MessengerMediaDataType by lazy {
        val typeKey = intent.getStringExtra("createTypeKey")
            ?: MessengerMediaDataType.post.name
        MessengerMediaDataType.valueOf(typeKey)
    }

    private var tabTitleList = listOf(
        R.string.TXT_HomePage_FB_Messenger_Bot_List_Seheduled_Title,
        R.string.TXT_HomePage_FB_Messenger_Bot_List_Posted_Title
    )

    /**
     * Building the view model reads sourceDataType, which forces the lazy intent lookup at that
     * point.
     */
    private val fbPostLiveListViewModel: FBPostLiveListViewModel by viewModel {
        parametersOf(sourceDataType)
    }

    override fun setLayout(): Int? = R.layout.activity_fb_post_live_list

    /**
     * onDestroy also runs on configuration changes such as rotation, so resetData is called then
     * as well.
     */
    override fun onDestroy() {
        fbPostLiveListViewModel.resetData()
        super.onDestroy()
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        toolbar.setTitle(
            when (sourceDataType) {
                MessengerMediaDataType.post -> getString(R.string.TXT_HomePage_FB_Messenger_Bot_Create_Post_Title)
                else -> getString(R.string.TXT_HomePage_FB_Messenger_Bot_Create_Live_Title)
            }
        )

        toolbar.leftIconView.setOnShakeProofClickListener { onBackPressed() }.addTo()

        // Tab positions follow this list: 0 is the scheduled title and 1 is the posted title, and
        // these are the positions sent to selectMediaStatusType.
        tabTitleList.forEachIndexed { index, i ->
            tabLayout.addTab(tabLayout.newTab().setText(tabTitleList[index]))
        }

        topRecycleView.onRefreshEnabled(false)
        topRecycleView.isHiddenLoadingStatus()
        topRecycleView.recyclerView.useLinearHorizontalMode()

        // An empty selection hides the strip and disables the continue button at 0.25 alpha. One
        // or more items show the strip and enable the button at full alpha.
        fbPostLiveListViewModel.selectedMediaDataSource.observe(this, { result ->

            topRecycleView.isVisible = result.isNotEmpty()
            confirmTopRecycleCell(result)

            continueButton.alpha = if (result.isNotEmpty()) 1F else 0.25F
            continueButton.isEnabled = result.isNotEmpty()
        })

        fbPostLiveListViewModel.mediaDataSource.observe(this, { result ->
            confirmCell(result)
        })

        headerText.text = getString(
            when (fbPostLiveListViewModel.objectType) {
                MessengerMediaDataType.post -> R.string.TXT_Facebook_Messenger_Bot_Create_Publish_Post_Title
                else -> R.string.TXT_Facebook_Messenger_Bot_Create_Publish_Live_Title
            }
        )

        fbPostLiveListViewModel.loadingStatus.observe(this, { status ->
            when (status) {
                is OutputProtocolType.Loading -> {
                    // isRefresh picks the indicator: the swipe spinner for a refresh, or the
                    // loading status for a further page.
                    if (fbPostLiveListViewModel.isRefresh) {
                        recyclerBaseView.isHiddenSwipeRefresh(false)
                    } else {
                        recyclerBaseView.isHiddenLoadingStatus(false)
                    }
                }
                is OutputProtocolType.Failure -> {
                    // A BTThrowable with messageId 100 shows the count dialog and leaves the list
                    // untouched. A BTThrowable with any other id shows nothing. Any other
                    // throwable shows its message if it has one and clears the list to the empty
                    // view.
                    val btThrowable = status.throwable as? BTThrowable

                    btThrowable?.let {
                        if (it.messageId == 100) {
                            showMessageDialog(R.string.TXT_Facebook_Messenger_Bot_Select_Media_Source_Count_Checking)
                        }
                    } ?: run {
                        status.throwable.message?.let { message ->
                            showMessageDialog(message)
                        }
                        showNoResults()
                    }

                }
                is OutputProtocolType.Success -> {
                    recyclerBaseView.isHiddenSwipeRefresh()
                    recyclerBaseView.isHiddenLoadingStatus()
                }
                else -> {
                    // Any status other than loading, failure or success clears the list.
                    showNoResults()
                }
            }
        })

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // A null tab returns from onTabSelected without calling the view model.
                fbPostLiveListViewModel.selectMediaStatusType(tab?.position ?: return)
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}

            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })

        // The first load and swipe refresh call getMediaDataSources with no argument, while
        // load-more passes false.
        fbPostLiveListViewModel.getMediaDataSources()
        recyclerBaseView.setEmptyString(R.string.TXT_APP_Msg_No_Data)

        recyclerBaseView.getSwipeRefreshView()?.let {
            it.setOnRefreshListener {
                fbPostLiveListViewModel.getMediaDataSources()
            }
        }

        recyclerBaseView.recyclerView.setOnLoadMoreListener(object : OnLoadMoreListener {
            // hasMoreData both decides whether the list asks for more and is checked again inside
            // onLoadMore.
            override fun shouldLoadMore(): Boolean {
                return fbPostLiveListViewModel.hasMoreData
            }

            override fun onLoadMore() {
                if (fbPostLiveListViewModel.hasMoreData) {
                    fbPostLiveListViewModel.getMediaDataSources(false)
                }
            }
        })

        continueButton.setOnShakeProofClickListener {
            fbPostLiveListViewModel.setupEditMediaSource()
            toSetupBotReply()
        }.addTo()

        // This path and the continue button differ only in the true flag passed to
        // setupEditMediaSource before the same navigation.
        toolbar.rightTextView.setOnShakeProofClickListener {
            fbPostLiveListViewModel.setupEditMediaSource(true)
            toSetupBotReply()
        }.addTo()
    }

    /**
     * The whole strip is rebuilt on every selection change. Each remove callback captures the
     * item's index in the list it was built from, so removing b from [a, b, c] calls
     * didRemoveItem(1).
     */
    private fun confirmTopRecycleCell(items: List<MediaSourceModel>) {
        topRecycleView.removeAllCells()

        val cell = items.mapIndexed { index, mediaSourceModel ->
            FacebookMediaSourceImageViewCell(mediaSourceModel).apply {
                onRemove = {
                    fbPostLiveListViewModel.didRemoveItem(index)
                }
            }
        }.toMutableList()

        topRecycleView.setCells(cell, false)
    }

    fun confirmCell(items: List<MediaSourceModel>) {

        val cell = mutableListOf<FacebookMediaSourceViewCell>()

        // An empty list on a refresh shows the empty view and stops here. An empty list during
        // load-more falls through and clears the cells.
        if (items.isEmpty() && fbPostLiveListViewModel.isRefresh) {
            showNoResults()
            return
        } else {
            recyclerBaseView.removeAllCells()
        }

        items.forEachIndexed { index, product ->
            cell.add(FacebookMediaSourceViewCell(product).apply {
                this.setOnCellClickListener {
                    // The index passed is the item's position in the emitted list.
                    fbPostLiveListViewModel.didTapChangeItem(index)
                }
            })
        }

        recyclerBaseView.setCells(cell, fbPostLiveListViewModel.isRefresh)
        recyclerBaseView.isHiddenSwipeRefresh()
        recyclerBaseView.isHiddenLoadingStatus()
        // On the load-more path with no items, this is what reveals the empty view.
        recyclerBaseView.checkAndShowEmptyView()

    }

    private fun showNoResults() {
        recyclerBaseView.removeAllCells()
        recyclerBaseView.checkAndShowEmptyView()
        recyclerBaseView.isHiddenSwipeRefresh()
        recyclerBaseView.isHiddenLoadingStatus()
    }

    private fun toSetupBotReply(){
        // In Edit mode, posts true on the MessengerBotDetailSelectPostKey bus channel and closes
        // this screen. Otherwise it opens MessengerBotSetUpReplyActivity and keeps this screen on
        // the back stack.
        if (fbPostLiveListViewModel.facebookMessengerCreateRepository.settingBotType == MessengerBotActionType.Edit) {
            LiveEventBus
                .get("MessengerBotDetailSelectPostKey", Boolean::class.java)
                .post(true)

            finish()
        } else {
            startActivity<MessengerBotSetUpReplyActivity>()
        }

    }
}
