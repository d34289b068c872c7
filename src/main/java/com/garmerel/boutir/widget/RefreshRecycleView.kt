/*
 * Puts a SimpleRecyclerView inside a SwipeRefreshLayout, together with a loading spinner and an
 * empty-state hint text, and passes cell adds, removals and refreshes through to the recycler.
 * Empty state has two modes. By default the hint text and the recycler are toggled against each
 * other. Once setUpCustomerEmptyView is called, a flag switches to the recycler's own empty-state
 * view, and nothing sets that flag back. checkAndShowEmptyView reads the flag to choose a mode, so
 * callers usually call it after changing cells.
 */
package com.garmerel.boutir.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.jaychang.srv.SimpleRecyclerView
import com.jaychang.srv.decoration.DividerItemDecoration
import com.jaychang.srv.kae.SimpleCell
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.setHidden
import com.garmerel.boutir.widget.theme.ThemeTextView

open class RefreshRecycleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttrs: Int = 0
) : LinearLayout(context, attrs, defStyleAttrs) {

    /**
     * Set by either setUpCustomerEmptyView overload and never cleared, so the choice of mode is
     * permanent for this instance.
     */
    var isSetUpCustomerEmptyView = false
        private set

    init {
        LayoutInflater.from(context).inflate(R.layout.widget_refresh_recycleview, this, true)
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            .setColorSchemeResources(ColorUtils.shared.getThemePrimaryColorIds(), R.color.COLOR_Yellow_Tab)
    }

    /**
     * The return type is nullable, so every caller goes through safe calls and silently does
     * nothing if the view is missing.
     */
    fun getSwipeRefreshView() : SwipeRefreshLayout? = findViewById(R.id.swipeRefreshLayout)

    val recyclerView : SimpleRecyclerView
        get() = findViewById(R.id.recyclerContainerView)

    fun getLoadingView(): ProgressBar = findViewById(R.id.recyclerLoadingView)

    fun isEmpty(): Boolean = recyclerView.isEmpty

    fun getItemCount() : Int = recyclerView.itemCount

    /**
     * Counts the child views currently attached to the recycler, which can be fewer than
     * getItemCount's adapter item count.
     */
    fun getChildsCount() : Int = recyclerView.childCount

    val emptyHintView : ThemeTextView
        get() = findViewById(R.id.emptyDateHintView)

    fun setEmptyString(stringIds: Int) {
        val textView = findViewById<ThemeTextView>(R.id.emptyDateHintView)
        textView.text = getContext().getString(stringIds)
    }

    fun setEmptyString(string: String){
        val textView = findViewById<ThemeTextView>(R.id.emptyDateHintView)
        textView.text = string
    }

    fun notifyDataSetChanged(){
        recyclerView.adapter?.notifyDataSetChanged()
    }

    fun notifyItemChanged(index : Int){
        recyclerView.adapter?.notifyItemChanged(index)
    }

    fun setUpCustomerEmptyView(emptyViewId : Int){
        isSetUpCustomerEmptyView = true
        recyclerView.setEmptyStateView(emptyViewId)
    }

    /**
     * Unlike the id overload, this one hides the view immediately, so it stays hidden until
     * checkAndShowEmptyView finds the list empty.
     */
    fun setUpCustomerEmptyView(emptyView : View){
        isSetUpCustomerEmptyView = true
        recyclerView.setEmptyStateView(emptyView)
        recyclerView.hideEmptyStateView()
    }

    /**
     * In custom mode this only ever shows the empty view; hiding it again is left to
     * hiddenEmptyView. In default mode the recycler gets isEmpty() and the hint gets its negation,
     * so the two always receive opposite flags.
     */
    fun checkAndShowEmptyView(){
        if(isSetUpCustomerEmptyView){
            if(recyclerView.isEmpty()){
                recyclerView.showEmptyStateView()
            }
        }else{
            recyclerView.setHidden(recyclerView.isEmpty())
            emptyHintView.setHidden(!recyclerView.isEmpty())
        }
    }

    fun hiddenEmptyView(){
        recyclerView.hideEmptyStateView()
    }

    fun isHiddenLoadingStatus(isHidden: Boolean = true){
        getLoadingView().setHidden(isHidden)
    }

    /**
     * Writes the refreshing state only when it would change. For example, if it is refreshing and
     * isHidden is false, nothing happens. The default of true stops a refresh in progress.
     */
    fun isHiddenSwipeRefresh(isHidden: Boolean = true){
        if(getSwipeRefreshView()?.isRefreshing == true)
        {
            if(isHidden){
                getSwipeRefreshView()?.isRefreshing = false
            }
        }else{
           if(!isHidden){
               getSwipeRefreshView()?.isRefreshing = true
           }
        }
    }

    /**
     * With isClean false the cells are appended after the existing ones. This overload takes
     * com.jaychang.srv.SimpleCell, whereas addCell takes the imported kae SimpleCell.
     */
    fun setCells(cells : List<com.jaychang.srv.SimpleCell<*, *>>, isClean: Boolean = false){
        if(isClean){
            recyclerView.removeAllCells()
        }
        recyclerView.addCells(cells)
    }

    fun addCell(index : Int, cell : SimpleCell<*>){
        recyclerView.addCell(index, cell)
    }

    fun addCell(cell : SimpleCell<*>){
        recyclerView.addCell(cell)
    }

    /**
     * Each call adds another decoration, so repeated calls stack dividers.
     */
    fun addItemDecoration(){
        recyclerView.addItemDecoration(
            DividerItemDecoration(
                getContext(),
                1
            )
        )
    }

    fun onRefreshEnabled(isEnabled: Boolean = true){
        getSwipeRefreshView()?.isEnabled = isEnabled
    }

    fun removeAllCells(showEmptyStateView : Boolean = false) {
        recyclerView.removeAllCells(showEmptyStateView)
    }

    /**
     * Removes the attached child view at that position directly from the ViewGroup, unlike
     * removeCell, which removes by cell index.
     */
    fun removeView(index : Int) {
        recyclerView.removeViewAt(index)
    }

    fun removeCell(index : Int) {
        recyclerView.removeCell(index)
    }




}
