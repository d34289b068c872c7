/*
 * A RecyclerView that owns one BasicAdapter of cells, shows an optional empty cell when there are
 * no items, asks for more data when scrolling stops near an edge, and starts drags through an
 * ItemTouchHelper. init builds the adapter and registers an observer that re-runs the empty-view
 * check on each onChanged notification. It also adds a scroll listener that calls
 * handleScrollEvent only when scrolling goes idle. handleScrollEvent uses the visible positions
 * and threshold to decide whether to call handleLoadMore, which advances the offset or page
 * counter and notifies the listener.
 */
package com.garmerel.boutir.widget.recycler

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jaychang.srv.OnEmptySpaceClickListener
import com.jaychang.srv.behavior.OnStartDragListener
import com.jaychang.srv.decoration.GridSpacingItemDecoration
import com.jaychang.srv.decoration.LinearSpacingItemDecoration

class BasicRecyclerView : RecyclerView, OnStartDragListener {

    /**
     * Assigned only in init, and the constructor skips init in edit mode, so the adapter stays
     * unset in layout previews.
     */
    private lateinit var adapter: BasicAdapter

    private var onLoadMoreListener: OnLoadMoreListener? = null
    private var emptyCell: InternalCell? = null
    /**
     * setupEmptyView adds the empty cell only while both this flag and isLoading are false.
     */
    private var isRefreshing: Boolean = false
    private var isLoading: Boolean = false
    /**
     * handleScrollEvent calls handleLoadMore only while this flag is false.
     */
    private var isLoadingMore: Boolean = false
    /**
     * When true, load-more fires near the first visible position instead of near the end of the
     * list.
     */
    private var checkTopOffScreen = false
    /**
     * Copied from the listener when it is registered: the number of items left before an edge at
     * which load-more fires.
     */
    private var threshold: Int = 0

    /**
     * Span count that setupEmptyView gives back to a grid layout once there are items again.
     */
    private var spanCount: Int = 0

    /**
     * Page number passed to an OnLoadMorePageListener; it starts at 1 and is incremented after
     * each call.
     */
    private var currentPage = 1

    /**
     * Grows by limit before each offset request, so with limit 20 the first call gets offset 20
     * and the next gets 40.
     */
    private var offset = 0
    private var limit = 20
    /**
     * handleScrollEvent does nothing while this is false.
     */
    private var hasMoreData = true

    private var itemTouchHelper: ItemTouchHelper? = null
    private var behaviorCallback: SimpleItemTouchHelperCallback? = null
    private var swipeDismissBehavior: SwipeDismissBehavior? = null
    private var dragBehavior: DragBehavior? = null
    private var onEmptySpaceClickListener: OnEmptySpaceClickListener? = null

    private val dividerColor = 0xF4F4F4.toInt()

    /**
     * A layout manager that is neither a LinearLayoutManager nor a GridLayoutManager fails the
     * cast and throws.
     */
    private val lastVisibleItemPosition: Int
        get() =
            if (layoutManager is LinearLayoutManager)
                (layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
            else
                (layoutManager as GridLayoutManager).findLastVisibleItemPosition()

    private val lastCompletelyVisibleItemPosition: Int
        get() =
            if (layoutManager is LinearLayoutManager)
                (layoutManager as LinearLayoutManager).findLastCompletelyVisibleItemPosition()
            else
                (layoutManager as GridLayoutManager).findLastCompletelyVisibleItemPosition()

    private val firstVisibleItemPosition: Int
        get() =
            if (layoutManager is LinearLayoutManager)
                (layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
            else
                (layoutManager as GridLayoutManager).findFirstVisibleItemPosition()

    private var onCellMoveListener: OnCellMoveListener? = null

    val allCells: List<BasicCell>
        get() = adapter.getAllCells()

    val cellCount: Int
        get() = adapter!!.itemCount

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * In edit mode no adapter, scroll listener or touch helper is set up.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        if (!isInEditMode) {
            init()
        }
    }

    private fun init() {
        useVerticalLinearMode()

        adapter = BasicAdapter(this as OnStartDragListener)
        // Only onChanged is overridden, so notifications about item ranges do not re-run the
        // empty-view check.
        adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                if (emptyCell != null) {
                    setupEmptyView()
                }
            }
        })
        setAdapter(adapter)
        addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Checking only at idle runs the load-more check once per scroll gesture instead
                // of on every scrolled frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    handleScrollEvent()
                }
            }
        })

        swipeDismissBehavior = SwipeDismissBehavior()
        dragBehavior = DragBehavior()

        // The adapter must implement ItemTouchHelperAdapter for this cast to succeed; the callback
        // reports moves and dismissals back to it.
        behaviorCallback = SimpleItemTouchHelperCallback(adapter as ItemTouchHelperAdapter)
        itemTouchHelper = ItemTouchHelper(behaviorCallback!!)
        itemTouchHelper!!.attachToRecyclerView(this)
    }

    private fun handleScrollEvent() {

        val listener = onLoadMoreListener

        if (listener != null && hasMoreData) {

            if (checkTopOffScreen) {
                // Top mode fires when the first visible position is within threshold of 0; for
                // example, threshold 2 fires at positions 0, 1 or 2.
                if (firstVisibleItemPosition <= threshold && !isLoadingMore) {
                    handleLoadMore()
                }
            } else {
                val itemCount = layoutManager!!.itemCount
                // Bottom mode counts the items after the last visible one: with 50 items, last
                // visible 46 and threshold 3, 50 - 46 - 1 = 3, so load-more fires.
                if (itemCount - lastVisibleItemPosition - 1 <= threshold && !isLoadingMore) {
                    handleLoadMore()
                    if (cellCount > 0) {
                        // A snap is considered only when the final cell is an InternalCell.
                        val shouldSnap = adapter!!.getCell(cellCount - 1) is InternalCell

                        if (loadMoreCell != null && shouldSnap) {
                            // Posting moves the check to a later pass of the message loop, after
                            // the listener has had its chance to change the cells.
                            post {
                                val loadMoreIndex = cellCount - 1
                                // Scroll only when the final cell sits directly after the last
                                // fully visible one, for example index 20 with 19 fully visible.
                                if (loadMoreIndex - lastCompletelyVisibleItemPosition == 1) {
                                    layoutManager!!.scrollToPosition(loadMoreIndex)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun handleLoadMore() {
        val listener = onLoadMoreListener
        if (listener is OnLoadMoreOffsetListener) {
            // The offset grows before the call, so the first request starts at limit and not at 0.
            offset += limit
            (listener as OnLoadMoreOffsetListener).onLoadMore(offset, limit)
        } else if (listener is OnLoadMorePageListener) {
            (listener as OnLoadMorePageListener).onLoadMore(currentPage)
            currentPage++
        } else {
            // A listener of neither kind throws here, at the first load that a scroll triggers.
            throw RuntimeException("Unknown loadmore listener")
        }
    }

    private var loadMoreCell: InternalCell? = null

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_UP) {
            // On finger lift, a point with no child under it counts as a click on empty space, and
            // the event is still dispatched as usual.
            val view = findChildViewUnder(ev.x, ev.y)

            if (view == null && onEmptySpaceClickListener != null) {
                if (onEmptySpaceClickListener != null) {
                    onEmptySpaceClickListener!!.onEmptySpaceClicked()
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    fun useVerticalLinearMode() {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        layoutManager = layoutManager
    }

    fun useHorizontalLinearMode() {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        layoutManager = layoutManager
    }

    private fun setupEmptyView() {
        // When the only cell is an InternalCell, such as the empty cell itself, nothing changes,
        // so its own insertion does not remove it again.
        if (adapter.itemCount == 1 && adapter.getCell(0) is InternalCell) {
            return
        }

        // With no items and no loading or refreshing, the empty cell is added and a grid drops to
        // one span so that the cell fills the row.
        if (adapter.itemCount <= 0 && !isLoading && !isRefreshing) {
            if (emptyCell != null) {
                addCell(emptyCell!!)
            }
            // The exact class comparison excludes subclasses of GridLayoutManager.
            if (layoutManager!!.javaClass == GridLayoutManager::class.java) {
                (layoutManager as GridLayoutManager).setSpanCount(1)
            }

        } else {
            // Once there are items, the empty cell is removed and the grid gets spanCount back.
            if (emptyCell != null) {
                removeCell(emptyCell!!)
            }
            if (layoutManager!!.javaClass == GridLayoutManager::class.java) {
                (layoutManager as GridLayoutManager).setSpanCount(spanCount)
            }
        }
    }

    /**
     * Only stores the flag, which takes effect at the next setupEmptyView.
     */
    fun setRefreshing(isRefreshing: Boolean) {
        this.isRefreshing = isRefreshing
    }

    /**
     * Also sets top or bottom triggering; the one-argument form keeps whatever was chosen before.
     */
    fun setOnLoadMoreListener(checkTopOffScreen: Boolean, onLoadMoreListener: OnLoadMoreListener) {
        this.checkTopOffScreen = checkTopOffScreen
        setOnLoadMoreListener(onLoadMoreListener)
    }

    fun setOnLoadMoreListener(onLoadMoreListener: OnLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener
        // threshold and limit are copied once here, so later changes to the listener's properties
        // are not picked up.
        this.threshold = onLoadMoreListener.threshold

        if (onLoadMoreListener is OnLoadMoreOffsetListener) {
            limit = (onLoadMoreListener as OnLoadMoreOffsetListener).limit
        }
    }

    fun addCell(cell: BasicCell) {
        adapter!!.addCell(cell)
    }

    fun addCell(cell: BasicCell, positionStart: Int) {
        adapter!!.addCell(cell, positionStart)
    }

    fun removeCell(cell: BasicCell) {
        adapter!!.removeCell(cell)
    }

    fun removeAllCells() {
        adapter!!.clear()
        // offset goes back to 0, while currentPage keeps its value.
        offset = 0
    }

    override fun getAdapter(): RecyclerView.Adapter<out ViewHolder>? {
        return adapter
    }

    /**
     * Each call adds another decoration, so repeated calls stack spacing; only the exact linear
     * and grid classes get a decoration.
     */
    private fun setCellSpacing(spacingInDp: Int, includeEdge: Boolean) {
        if (layoutManager!!.javaClass == LinearLayoutManager::class.java) {
            if ((layoutManager as LinearLayoutManager).orientation == LinearLayoutManager.VERTICAL) {
                addItemDecoration(LinearSpacingItemDecoration.newBuilder()
                        .spacing(spacingInDp)
                        .includeEdge(includeEdge)
                        .build())
            } else {
                addItemDecoration(LinearSpacingItemDecoration.newBuilder()
                        .spacing(spacingInDp)
                        .includeEdge(includeEdge)
                        .build())
            }
        } else if (layoutManager!!.javaClass == GridLayoutManager::class.java) {
            addItemDecoration(GridSpacingItemDecoration.newBuilder()
                    .spacing(spacingInDp)
                    .includeEdge(includeEdge)
                    .build())
        }
    }

    fun setCellSpacing(spacingInDp: Int) {
        setCellSpacing(spacingInDp, false)
    }

    /**
     * The same DragBehavior instance is shared with the touch callback, so canDrag is read from it
     * there.
     */
    fun enableDragBehavior() {
        if (dragBehavior != null) {
            dragBehavior!!.canDrag = true
        }
        if (behaviorCallback != null) {
            behaviorCallback!!.dragBehavior = dragBehavior
        }
    }

    fun setOnCellMoveListener(onCellMoveListener: OnCellMoveListener) {
        this.onCellMoveListener = onCellMoveListener
        if (behaviorCallback != null) {
            behaviorCallback!!.onCellMoveListener = onCellMoveListener
        }
    }

    /**
     * The adapter receives this view as its OnStartDragListener in init; a drag starts only when
     * dragging or swiping is enabled.
     */
    override fun onStartDrag(viewHolder: ViewHolder) {
        if (dragBehavior != null && dragBehavior!!.canDrag || swipeDismissBehavior != null && swipeDismissBehavior!!.canSwipe) {
            if (itemTouchHelper != null) {
                itemTouchHelper!!.startDrag(viewHolder)
            }
        }
    }
}
