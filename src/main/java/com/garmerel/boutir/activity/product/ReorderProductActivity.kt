/*
 * Lets the user reorder, pin and unpin their products by dragging, and saves the new order as
 * string ranks. onLoadData fetches the products and onConfirmCell builds the drag list. Each drag
 * or menu action computes a new rank for the moved item with stringRanking, writes it back into
 * the adapter list and records the changed model in moveProducts. isNeedToSaveSubject carries the
 * pending-changes flag that drives the save text and the back dialog. Saving sends moveProducts in
 * chunks of up to 100, one request after another, then closes the screen and posts a sticky
 * refresh event.
 */
package com.garmerel.boutir.activity.product

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.product.adapter.ItemAction
import com.garmerel.boutir.activity.product.adapter.ItemAdapter
import com.garmerel.boutir.activity.product.models.ProductModel
import com.garmerel.boutir.activity.product.widget.PinAndMoveTipsView
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstantForProduct
import com.garmerel.boutir.manager.ConfigManager
import com.garmerel.boutir.manager.Environment
import com.garmerel.boutir.manager.PIN_AND_MOVE_TIPS
import com.garmerel.boutir.manager.PreferencesManager
import com.garmerel.boutir.manager.pinStr
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getReorderProducts
import com.garmerel.boutir.manager.rx.updateProductRanks
import com.garmerel.boutir.util.Common
import com.garmerel.boutir.utils.AppLanguageType
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.LanguageUtil
import com.garmerel.boutir.utils.StringRanking
import com.garmerel.boutir.utils.sliceArray
import com.garmerel.boutir.widget.NToolbar
import com.woxthebox.draglistview.DragListView
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.subjects.BehaviorSubject
import org.greenrobot.eventbus.EventBus

class ReorderProductActivity : BasicActivity() {
    /**
     * Starts false and becomes true after any effective drag, pin, unpin or move; the back and
     * save handlers read its current value, and a subscriber recolours the save text from it.
     */
    val isNeedToSaveSubject = BehaviorSubject.createDefault(false)

    /**
     * Changed products keyed by itemId, so moving the same product twice keeps only its latest
     * rank; this map is exactly what gets saved.
     */
    private var moveProducts = hashMapOf<String, ProductModel>()

    override fun setLayout(): Int? {
        return R.layout.activity_reorder_product
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    private fun initCommon() {
        findViewById<DragListView>(R.id.recyclerView).setBackgroundResource(ColorUtils.shared.getThemeLightBg())
        // The shared empty view keeps only its hint text here; it stays hidden unless the loaded
        // list is empty.
        findViewById<View>(R.id.emptyView).findViewById<ImageView>(R.id.import_product_image).visibility = View.GONE
        findViewById<View>(R.id.emptyView).findViewById<TextView>(R.id.import_product_title).visibility = View.GONE
        findViewById<View>(R.id.emptyView).findViewById<TextView>(R.id.import_product_hint).text =
            getString(R.string.TXT_STORE_No_Product)
        findViewById<View>(R.id.emptyView).visibility = View.GONE

        findViewById<DragListView>(R.id.recyclerView).recyclerView.isVerticalScrollBarEnabled = true

        // By the time onItemDragEnded fires, the drag library has already placed the dragged item
        // at toPosition in listAdapter.itemList, which onUpdateItemRank relies on.
        findViewById<DragListView>(R.id.recyclerView).setDragListListener(object : DragListView.DragListListenerAdapter() {
            override fun onItemDragStarted(position: Int) {
            }

            override fun onItemDragEnded(fromPosition: Int, toPosition: Int) {
                // A drop back onto the starting slot changes nothing, so no rank is computed and
                // the dirty flag stays as it was.
                if (fromPosition == toPosition) {
                    return
                }
                onUpdateItemRank(fromPosition, toPosition)
                // This runs even when onUpdateItemRank handed off to onMoveItemToTop, which
                // already emits true; emitting twice is harmless.
                isNeedToSaveSubject.onNext(true)
            }
        })

        onLoadData()

        // Save text is full white while changes are pending and 70% white otherwise, so the user
        // can see whether tapping it will do anything.
        isNeedToSaveSubject
            .observeOn(AndroidSchedulers.mainThread())
            .compose(provider.bindToLifecycle())
            .subscribeBy(
                onError = {
                    Common.e(it)
                },
                onNext = { isNeedToSave ->
                    val rightColor = if (isNeedToSave) R.color.COLOR_White else R.color.COLOR_White_70
                    findViewById<NToolbar>(R.id.toolbar).setRightTextColor(
                        ColorUtils.shared.getColor(
                            this,
                            rightColor
                        )
                    )
                }
            )
            .addTo()

        // 圖片排序教學彈窗
        if (!PreferencesManager.shared.readBooleanData(PIN_AND_MOVE_TIPS + App.me.account?.id)) {
            // The flag is saved before the tips are shown and is keyed per account id, so each
            // account sees the tutorial once.
            PreferencesManager.shared.saveDefaultData(PIN_AND_MOVE_TIPS + App.me.account?.id, true)
            showPinAndMoveTips()
        }
    }

    private fun showPinAndMoveTips() {
        var tips = listOf(R.drawable.pin_and_move_tip_1, R.drawable.pin_and_move_tip_2, R.drawable.pin_and_move_tip_3)
        val chiTips =
            listOf(R.drawable.pin_and_move_tip_1_chi, R.drawable.pin_and_move_tip_2_chi, R.drawable.pin_and_move_tip_3_chi)
        val inaTips =
            listOf(R.drawable.pin_and_move_tip_1_ina, R.drawable.pin_and_move_tip_2_ina, R.drawable.pin_and_move_tip_3_ina)
        // Chinese takes precedence over the INA check; any other language falls back to the
        // default drawables.
        if (LanguageUtil.isChinese()) {
            tips = chiTips
        } else if (LanguageUtil.appLanguageType == AppLanguageType.INA) {
            tips = inaTips
        }
        PinAndMoveTipsView(this, tips).show()
    }

    private fun initEvent() {
        // 返回
        findViewById<NToolbar>(R.id.toolbar).leftIconView.setOnClickListener {
            // The subject was created with a default, so value is always set; with pending changes
            // the user chooses between saving and leaving without saving.
            if (isNeedToSaveSubject.value!!) {
                val message = getString(R.string.TXT_Product_Reorder_Cancel_Hint)
                showConfirmDialog(
                    "",
                    message,
                    R.string.TXT_APP_Save,
                    R.string.TXT_APP_Cancel
                ) {
                    // Saving does not finish here, because onSave closes the screen itself once
                    // every chunk has been sent.
                    if (it) {
                        onSetSellingItemOrder()
                    } else {
                        finish()
                    }
                }
            } else {
                finish()
            }
        }
        // 保存
        findViewById<NToolbar>(R.id.toolbar).rightTextView.setOnClickListener {
            // Tapping save with nothing pending does nothing.
            if (isNeedToSaveSubject.value!!) {
                onSetSellingItemOrder()
            }
        }
    }

    // 拖拽結束，對拖拽後的產品重置順序
    private fun onUpdateItemRank(fromPosition: Int, toPosition: Int) {
        // A copy is edited and written back at the end, so the list entry is replaced only after
        // its new rank is known.
        val movedItem = listAdapter.itemList[toPosition].copy()
        Common.d("onUpdateItemRank fromPosition $fromPosition toPosition $toPosition name ${movedItem.itemTitle}")
        // 往上拖
        if (toPosition < fromPosition) {
            // An upward drop at index 0, or directly below a pinned item, is treated as moving to
            // the first unpinned slot so it gets the same rank rule as the Move action.
            if (toPosition - 1 < 0) {
                // 移動項是首項
                onMoveItemToTop(toPosition)
                return
            } else {
                listAdapter.itemList[toPosition - 1].let {
                    if (it.isPin) {
                        // 移動項前面有置頂項
                        onMoveItemToTop(toPosition)
                        return
                    }
                }
                // 計算排序
                onUpdateBetweenRank(movedItem, toPosition)
            }
        } else {
            // 拖到最後
            if (toPosition == listAdapter.itemList.size - 1) {
                val previousItem = listAdapter.itemList[toPosition - 1].copy()
                movedItem.rank = stringRanking.before(previousItem.rank) // 排序在前者後
            } else {
                onUpdateBetweenRank(movedItem, toPosition)
            }
        }

        // The drag branches reach here; the onMoveItemToTop branches return early because that
        // method records its own change.
        moveProducts[movedItem.itemId] = movedItem
        listAdapter.itemList[toPosition] = movedItem

        // On the stage environment the toolbar title shows how many products are pending save, as
        // a debugging aid.
        if (ConfigManager.shared.environment == Environment.stage) {
            findViewById<NToolbar>(R.id.toolbar).title = moveProducts.size.toString()
        }
    }

    /**
     * Gives editCellItem a rank between its neighbours at toPosition - 1 and toPosition + 1; both
     * exist for every caller because ends are handled in onUpdateItemRank.
     */
    private fun onUpdateBetweenRank(
        editCellItem: ProductModel,
        toPosition: Int
    ) {
        var previousItem = listAdapter.itemList[toPosition - 1].copy()
        var followingItem = listAdapter.itemList[toPosition + 1].copy()
        var nextRank: String

        // between() cannot separate two equal ranks, so every item sharing that rank except the
        // last is re-ranked first, then the neighbours are re-read.
        if (previousItem.rank == followingItem.rank) {
            val sameRankItems =
                listAdapter.itemList.filter { it.rank == previousItem.rank }
            if (sameRankItems.isNotEmpty()) {
                val toUpdateItems = arrayListOf<Pair<Int, ProductModel>>()
                nextRank = ""
                sameRankItems.forEachIndexed { idx, item ->
                    val model = item.copy()
                    if (idx < sameRankItems.size - 1) { // 最後一項不需要更新順序位置
                        // Items are located by equality, so indexOf returns the first matching
                        // entry in the list.
                        val indexOfItem = listAdapter.itemList.indexOf(model)
                        if (indexOfItem > -1) {
                            // An item at the very top has nothing above it, so it gets after() of
                            // its own rank.
                            if (indexOfItem == 0) {
                                nextRank = stringRanking.after(model.rank)
                            } else {
                                // Only the first re-ranked item seeds nextRank from the item above
                                // it, skipping the dragged item; later items chain from the rank
                                // just assigned.
                                if (nextRank.isEmpty()) {
                                    val previousIndex = indexOfItem - 1
                                    var previous =
                                        listAdapter.itemList[
                                            if (previousIndex < 0) {
                                                indexOfItem
                                            } else {
                                                previousIndex
                                            }
                                        ]
                                    // 跳過正在移動的項
                                    if (previous == editCellItem) {
                                        previous =
                                            listAdapter.itemList[
                                                if (previousIndex - 1 < 0) {
                                                    previousIndex
                                                } else {
                                                    previousIndex - 1
                                                }
                                            ]
                                    }
                                    nextRank = previous.rank
                                }
                                val nextIndex = indexOfItem + 1
                                var nextItem =
                                    listAdapter.itemList[if (nextIndex > listAdapter.itemList.size - 1) {
                                        indexOfItem
                                    } else {
                                        nextIndex
                                    }]
                                // 跳過正在移動的項
                                if (nextItem == editCellItem) {
                                    nextItem =
                                        listAdapter.itemList[if (nextIndex + 1 > listAdapter.itemList.size - 1) {
                                            nextIndex
                                        } else {
                                            nextIndex + 1
                                        }]
                                }
                                // Example: ranks [c, b, dragged, b]; the b at 1 seeds nextRank =
                                // c, skips the dragged entry at 2, and gets between(b, c); the
                                // final b at 3 is left alone, and the dragged item then gets
                                // between(b, that new rank).
                                nextRank = stringRanking.between(nextItem.rank, nextRank)
                            }
                        }
                        model.rank = nextRank
                        toUpdateItems.add(Pair(indexOfItem, model))
                        moveProducts[model.itemId] = model
                    }
                }

                // Write-back waits until all new ranks are computed so the indexOf lookups above
                // see the original entries.
                if (toUpdateItems.isNotEmpty()) {
                    toUpdateItems.forEach {
                        listAdapter.itemList[it.first] = it.second
                    }
                }

                previousItem = listAdapter.itemList[toPosition - 1].copy()
                followingItem = listAdapter.itemList[toPosition + 1].copy()
            }
        }

        // Arguments go follower first, then predecessor, the same order used for the re-ranked
        // items.
        nextRank = stringRanking.between(followingItem.rank, previousItem.rank)
        editCellItem.rank = nextRank
    }

    private val stringRanking = StringRanking("!", "~")

    // 初始化加载产品
    private lateinit var listAdapter: ItemAdapter
    /**
     * The throwable in the result and the error callback both end loading here; on success
     * onConfirmCell hides loading itself.
     */
    private fun onLoadData() {
        showLoading()

        RxServiceFactory.shared.getReorderProducts().subscribe({
            if (it.throwable != null) {
                hideLoading()
                showMessageDialog(it.throwable.message)
            } else {
                onConfirmCell(it.results)
            }
        }, {
            hideLoading()
            it.message?.let {
                showMessageDialog(it)
            }
        }).addTo()
    }

    private fun onConfirmCell(cells: List<ProductModel>) {
        // With no products the save text is hidden, so the save handler can never run on an empty
        // list.
        if (cells.isEmpty()) {
            findViewById<NToolbar>(R.id.toolbar).rightTextView.visibility = View.GONE
            findViewById<View>(R.id.emptyView).visibility = View.VISIBLE
            findViewById<DragListView>(R.id.recyclerView).visibility = View.GONE
            hideLoading()
            return
        }

        val mList = mutableListOf<ProductModel>()
        mList.addAll(cells)
        findViewById<DragListView>(R.id.recyclerView).setLayoutManager(LinearLayoutManager(this))
        // Adapter actions are mapped by position: Pin goes to the top of the pinned block; Unpin
        // and Move both go to the first slot after the pinned block.
        listAdapter =
            ItemAdapter(
                mList,
                {
                    when (it) {
                        is ItemAction.Pin -> {
                            onPinItemToTop(it.position)
                        }
                        is ItemAction.Unpin -> {
                            onUnpinItem(it.position)
                        }
                        is ItemAction.Move -> {
                            onMoveItemToTop(it.position)
                        }
                    }
                },
                R.layout.list_item_reorder,
                R.id.tv_title
            )

        findViewById<DragListView>(R.id.recyclerView).setAdapter(listAdapter, true)
        // Horizontal dragging is disabled so items move only up and down the list.
        findViewById<DragListView>(R.id.recyclerView).setCanDragHorizontally(false)
        findViewById<DragListView>(R.id.recyclerView).setDragEnabled(true)
        checkCanDropPostion()

        hideLoading()
    }

    // 置頂拖拽限制
    private fun checkCanDropPostion() {
        val topItems = listAdapter.itemList.filter { it.isPin }
        // Pinned items are expected to be the leading block, so the last pinned index is count -
        // 1; with none pinned it is -1 and every position is allowed.
        val mPosition = topItems.size - 1
        // The callback is replaced after each pin, unpin or move, because mPosition is captured
        // when the callback is created.
        findViewById<DragListView>(R.id.recyclerView).setDragListCallback(null)
        findViewById<DragListView>(R.id.recyclerView).setDragListCallback(object : DragListView.DragListCallbackAdapter() {
            override fun canDragItemAtPosition(dragPosition: Int): Boolean {
                return dragPosition > mPosition
            }

            override fun canDropItemAtPosition(dropPosition: Int): Boolean {
                return dropPosition > mPosition
            }
        })
    }

    // 移至置頂項之後的首位
    private fun onMoveItemToTop(fromPosition: Int) {
        // Works on a copy and assigns it back, so the adapter receives a whole new list.
        val list = listAdapter.itemList.toMutableList()
        val removed = list.removeAt(fromPosition)
        // Taken after removal, so the item being moved is not counted among the pinned items.
        val index = list.indexOfLast { it.isPin }

        // The new rank is after() the current first unpinned item, or initial() when no unpinned
        // item remains; example: with two pinned items the product lands at index 2.
        val newRank =
            list.firstOrNull { !it.isPin }?.let { stringRanking.after(it.rank) } ?: stringRanking.initial()
        removed.rank = newRank
        list.add(if (index == -1) 0 else index + 1, removed)
        listAdapter.itemList = list
        moveProducts[removed.itemId] = removed
        checkCanDropPostion()
        isNeedToSaveSubject.onNext(true)
        if (ConfigManager.shared.environment == Environment.stage) {
            findViewById<NToolbar>(R.id.toolbar).title = moveProducts.size.toString()
        }
    }

    /**
     * Pinned items stack newest first: rank is after() the current first pinned rank, or pinStr
     * when nothing is pinned yet, and the item is inserted at index 0.
     */
    private fun onPinItemToTop(fromPosition: Int) {
        val list = listAdapter.itemList.toMutableList()
        val removed = list.removeAt(fromPosition)
        val newRank = list.firstOrNull { it.isPin }?.let { stringRanking.after(it.rank) } ?: pinStr

        removed.rank = newRank
        list.add(0, removed)
        listAdapter.itemList = list
        moveProducts[removed.itemId] = removed
        checkCanDropPostion()
        isNeedToSaveSubject.onNext(true)
        if (ConfigManager.shared.environment == Environment.stage) {
            findViewById<NToolbar>(R.id.toolbar).title = moveProducts.size.toString()
        }
    }

    // 取消置頂，移至非置頂項首位
    private fun onUnpinItem(fromPosition: Int) {
        // Unpinning reuses the move rule, so the item becomes the first unpinned entry with a
        // fresh rank.
        onMoveItemToTop(fromPosition)
    }

    //region 保存
    // 请求保存
    private var updateItems = mutableListOf<List<MutableMap<String, String>>>()
    /**
     * Each changed product becomes a map with btitem_id and rank; the result is split into chunks
     * of 100 and kept in updateItems, which onSave consumes from the front.
     */
    fun onSetSellingItemOrder() {
        showLoading()
        val items = moveProducts.map {
            val map = mutableMapOf<String, String>()
            map["btitem_id"] = it.value.itemId
            map["rank"] = it.value.rank
            map
        }
        // 每次請求不超過100個商品
        updateItems = items.sliceArray(100).toMutableList()

        onSave()
    }

    /**
     * Sends the first pending chunk and, on success, removes it and calls itself again, so
     * requests run strictly one after another.
     */
    fun onSave() {
        val itemModel = updateItems.firstOrNull()
        itemModel?.let {
            RxServiceFactory.shared.updateProductRanks(itemModel)
                .subscribeBy(onError = {
                    hideLoading()
                    showMessageDialog(R.string.TXT_APP_Error_Network)
                }, onNext = {
                    it.second?.let {
                        // A server error stops the chain with the failed chunk still queued; a
                        // later save rebuilds the queue from moveProducts and resends every
                        // change.
                        hideLoading()
                        it.message?.let { message ->
                            showMessageDialog(message)
                        }
                        return@subscribeBy
                    }
                    updateItems.remove(itemModel)
                    onSave()
                })
                .addTo()
        } ?: kotlin.run {
            // An empty queue means every chunk succeeded, so the screen closes and a sticky event
            // asks product lists to refresh.
            hideLoading()
            finish()
            EventBus.getDefault().postSticky(EventConstantForProduct.OnUpdateProductList(true))
        }
    }
    //endregion
}
