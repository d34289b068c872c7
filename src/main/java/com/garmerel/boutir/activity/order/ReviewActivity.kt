/*
 * Shows a paged list of store reviews, optionally filtered by an item picked on a filter screen,
 * and lets the user open a review's image or write or edit its reply. loadData builds request
 * parameters from itemId and offset and fetches through DataRepository. bindData turns each page
 * into ReviewCell rows and advances offset. Tapping a reply action stores the cell's position and
 * current reply, then opens the editor. The edited reply returns as a sticky EventBus event,
 * delivered only while registered between onStart and onStop, and is written back into that cell.
 */
package com.garmerel.boutir.activity.order

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.jaychang.srv.OnLoadMoreListener
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.WebActivity
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.order.cells.ReviewCell
import com.garmerel.boutir.activity.order.cells.ReviewCellActionType
import com.garmerel.boutir.app.EventConstantForOrder
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.getStoreReViews
import com.garmerel.boutir.model.ReplyModel
import com.garmerel.boutir.model.ReviewModel
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.setOnShakeProofClickListener

import kotlinx.android.synthetic.main.activity_review.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

class ReviewActivity : BasicActivity() {

    /**
     * Count of reviews already loaded, sent as "offset". Two full pages of 20 bring it to 40, and
     * zero means the next load starts over.
     */
    private var offset = 0

    /**
     * Empty means no filter, and any value containing "all" also sends no itemid.
     */
    private var itemId: String = ""

    private lateinit var emptyPage: View

    // Set when the server returns a cursor; lets the list ask for the next page
    private var isLoadAll = false

    /**
     * Request code used to open the filter screen.
     */
    private val REVIEW_FILTER = 11

    /**
     * Result code the filter screen must return for its pick to apply.
     */
    private val REVIEW_FILTER_RESULT = 12

    /**
     * Index into recyclerView.allCells read by onUpdateIndexCellData, so it must still point at
     * the tapped cell when the reply event arrives.
     */
    var editPosition = 0

    /**
     * Reply of the review being edited, or null when that review had none yet.
     */
    private var editReplyModel: ReplyModel? = null


    override fun setLayout(): Int? = R.layout.activity_review

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    override fun onStart() {
        super.onStart()
        // Registering here means a sticky reply event posted while the editor was in front is
        // delivered once this screen is visible again.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REVIEW_FILTER -> {
                // A pick applies only with the agreed result code and an itemId extra. Resetting
                // offset makes loadData clear the list and fetch the first page.
                if (resultCode == REVIEW_FILTER_RESULT && data != null) {
                    data.getStringExtra("itemId")?.let { itemId ->
                        this.itemId = itemId
                        offset = 0
                        loadData()
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun OrderReviewAddReplyUpdate(event: EventConstantForOrder.OrderReviewAddReplyUpdate) {
        // Removing the sticky event stops it being delivered again on the next registration.
        EventBus.getDefault().removeStickyEvent(event)
        val replyModel = event.replyModel
        // A review with no reply takes the event's model whole, while an existing reply gets only
        // its comment text updated.
        if(editReplyModel == null){
            editReplyModel = replyModel
        } else{
            editReplyModel?.comment = replyModel.comment
        }
        onUpdateIndexCellData(editReplyModel!!)
    }

    private fun initCommon() {
        recyclerView.setBackgroundResource(ColorUtils.shared.getThemeLightBg())
        // Inflated against recyclerView for layout params but not attached, since the list shows
        // it itself when empty.
        emptyPage = LayoutInflater.from(this).inflate(R.layout.list_order_missing_info, recyclerView, false)
        recyclerView.setEmptyStateView(emptyPage)
        replaceEmptyPage()
        recyclerRefreshLayout.setOnRefreshListener {
            recyclerRefreshLayout.isRefreshing = true
            // A pull-to-refresh restarts from the first page.
            offset = 0
            loadData()
        }

        recyclerView.setOnLoadMoreListener(object : OnLoadMoreListener {

            // loadData clears this flag before each request, so no further page is asked for while
            // one is pending or after a failed request.
            override fun shouldLoadMore(): Boolean = isLoadAll

            override fun onLoadMore() {
                loadData()
            }
        })
        loadData()
    }

    private fun initEvent() {
        toolbar.leftIconView.setOnShakeProofClickListener { finish() }.addTo()
        toolbar.rightIconView.setOnShakeProofClickListener {
            startActivityForResult<ReviewFilterProductActivity>(REVIEW_FILTER)
        }.addTo()
    }

    private fun replaceEmptyPage() {
        emptyPage.findViewById<LinearLayout>(R.id.background)
            .setBackgroundColor(ColorUtils.shared.queryThemeLightColor(this))
        emptyPage.findViewById<TextView>(R.id.hintTextView).text = getString(R.string.TXT_REVIEW_No_Review_Msg)
        emptyPage.findViewById<ImageView>(R.id.hintImageView).setImageResource(R.drawable.ic_no_rating)
    }

    private fun loadData() {
        // An offset of 0 means a fresh load, so old cells go before new ones arrive.
        if (offset == 0) recyclerView.removeAllCells(false)
        val params = HashMap<String, String>()
        if (itemId.isNotEmpty() && !itemId.contains("all")) {
            params["itemid"] = itemId
        }
        params["offset"] = offset.toString()
        // Page size requested per call.
        params["hits"] = "20"
        isLoadAll = false
        recyclerLoadingView.visibility = View.VISIBLE
        DataRepository.shared.getStoreReViews(params) { response ->
            recyclerRefreshLayout.isRefreshing = false
            recyclerLoadingView.visibility = View.GONE
            with(response) {
                // On error only a dialog is shown. isLoadAll stays false, so paging stops until a
                // refresh or filter change.
                if (throwable != null) {
                    this@ReviewActivity.showMessageDialog(throwable.message)
                    return@with
                }
                if (cursor.isNotEmpty()) {
                    isLoadAll = true
                }
                this@ReviewActivity.bindData(results)
            }
        }
    }

    private fun bindData(reviewList: List<ReviewModel>) {
        // Advances by the number actually returned, not by the requested 20.
        this.offset += reviewList.size
        val cellList = ArrayList<ReviewCell>()

        reviewList.forEach { reviewItem ->
            val cell = ReviewCell(reviewItem)
            // Stores the position first, so the later reply event updates this cell.
            cell.actionCallback = { actionType, position ->
                editPosition = position
                callActionWith(actionType, cell.item)
            }
            cellList.add(cell)
        }
        recyclerView.addCells(cellList)
    }

    private fun onUpdateIndexCellData(replyModel: ReplyModel) {
        // Throws if editPosition is outside the current cells, for example after a refresh shrank
        // the list.
        val currentItem = recyclerView.allCells[editPosition]
        val item = currentItem.item as? ReviewModel

        item?.replyModel = replyModel
        item?.let {
            currentItem.item = it
        }

        // Payload 1 asks the adapter for a partial rebind of just this row.
        recyclerView.adapter?.notifyItemChanged(editPosition, 1)
    }

    /**
     * Both reply actions behave alike. They remember the current reply and open
     * EditDescriptionActivity with the review id, adding the reply id and text when a reply
     * exists. openItemImage does nothing when servingUrl is null, and other action types are
     * ignored.
     */
    fun callActionWith(actionType: ReviewCellActionType, reviewModel: ReviewModel) {

        when (actionType) {
            ReviewCellActionType.openItemImage -> {
                reviewModel.servingUrl?.let { url ->
                    this@ReviewActivity.startActivity<WebActivity>("url" to url,
                        "title" to getString(R.string.TXT_MAIN_Review))
                }
            }
            ReviewCellActionType.addReplyComment -> {
                editReplyModel = reviewModel.replyModel
                if (reviewModel.replyModel == null) {
                    this@ReviewActivity.startActivity<EditDescriptionActivity>(
                        "REVIEWIDKEY" to reviewModel.reviewId)
                } else {
                    this@ReviewActivity.startActivity<EditDescriptionActivity>(
                        "REVIEWIDKEY" to reviewModel.reviewId,
                        "REPLYIDKEY" to reviewModel.replyModel!!.commentId,
                        "DESCRIPTIONKEY" to reviewModel.replyModel!!.comment)
                }
            }
            ReviewCellActionType.editComment -> {
                editReplyModel = reviewModel.replyModel
                if (reviewModel.replyModel == null) {
                    this@ReviewActivity.startActivity<EditDescriptionActivity>(
                        "REVIEWIDKEY" to reviewModel.reviewId)
                } else {
                    this@ReviewActivity.startActivity<EditDescriptionActivity>(
                        "REVIEWIDKEY" to reviewModel.reviewId,
                        "REPLYIDKEY" to reviewModel.replyModel!!.commentId,
                        "DESCRIPTIONKEY" to reviewModel.replyModel!!.comment)
                }
            }
            else -> {
            }
        }
    }

}
