/*
 * Shows one tab of coupons, chosen by the position stored in the fragment's arguments. Tab 0
 * subscribes to the view model's active source and tab 1 to its inactive source. Each emission
 * rebuilds the recycler with one coupon cell per item, and tapping a cell opens
 * CouponInfoNewActivity in edit mode with that coupon and the host's remaining quota. The view
 * model is obtained through sharedViewModel, so tabs in the same activity share one instance.
 */
package com.garmerel.boutir.activity.promotion

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.jaychang.srv.SimpleRecyclerView
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicFragment
import com.garmerel.boutir.activity.product.category.widget.SubCateEmptyTextView
import com.garmerel.boutir.activity.promotion.Cells.NewCouponViewCell
import com.garmerel.boutir.activity.viewmodels.NewPromotionListViewModel
import com.garmerel.boutir.model.Coupon
import com.garmerel.boutir.widget.theme.ThemeTextView

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers

import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class NewPromotionListTabFragment: BasicFragment() {

    companion object {

        /**
         * The position goes into the arguments bundle rather than a field so that it is still
         * there when the system recreates the fragment.
         */
        fun getInstance(position: Int): NewPromotionListTabFragment {
            val fragment = NewPromotionListTabFragment()
            val bundle = Bundle()
            bundle.putInt(ARG_POSITION, position)
            fragment.arguments = bundle
            return fragment
        }

        const val ARG_POSITION = "position"
    }

    private var position = 0

    private val viewModel: NewPromotionListViewModel by sharedViewModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_new_promotion_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initCommon()
    }

    private fun initCommon() {
        // Any position other than 0 or 1 subscribes to nothing, so the list keeps its inflated
        // state.
        position = requireArguments().getInt(ARG_POSITION)
        when (position) {
            0 -> {
                // Work is subscribed on the io scheduler but results are observed on the main
                // thread, because bindCell touches views.
                viewModel.activeDataSource.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy {
                        // Passing true selects the "no active coupon" text if the list comes back
                        // empty.
                        bindCell(it, true)
                    }

            }

            1 -> {
                viewModel.inactiveDataSource.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy {
                        bindCell(it, false)
                    }
            }
        }
    }

    /**
     * Each call builds a new empty-state view and shows it at once; this is separate from the
     * emptyTextView that bindCell toggles.
     */
    fun setEmptyText(text: String) {
        val emptyStateView = SubCateEmptyTextView(requireActivity())
        emptyStateView.setText(text)
        requireView().findViewById<SimpleRecyclerView>(R.id.recycleView).setEmptyStateView(emptyStateView)
        requireView().findViewById<SimpleRecyclerView>(R.id.recycleView).showEmptyStateView()
    }

    fun bindCell(coupon: List<Coupon>, isActive:Boolean) {
        // Clearing first makes every emission replace the list instead of appending to it.
        requireView().findViewById<SimpleRecyclerView>(R.id.recycleView).removeAllCells()
        requireView().findViewById<ThemeTextView>(R.id.emptyTextView).visibility = View.GONE
        val cells: ArrayList<NewCouponViewCell> = arrayListOf()
        coupon.forEachIndexed { index, item ->
            val cell = NewCouponViewCell(coupon = item)
            // The callback captures this item, so each cell opens its own coupon; the cast
            // requires the host activity to be a NewPromotionListActivity.
            cell.callBack = {
                activity?.startActivity<CouponInfoNewActivity>(
                    "coupon" to item,
                    "mode" to CouponInfoNewActivity.Mode.Edit,
                    "quota" to (activity as NewPromotionListActivity).quotaRemaining
                )
            }
            cells.add(cell)
        }

        // All cells are added in one call after the list is built.
        requireView().findViewById<SimpleRecyclerView>(R.id.recycleView).addCells(cells)

        // An empty list leaves no cells and shows the text again; for example, an empty emission
        // on tab 1 shows the "no invalid coupon" string.
        if (coupon.isEmpty()) {
            requireView().findViewById<ThemeTextView>(R.id.emptyTextView).visibility = View.VISIBLE
            requireView().findViewById<ThemeTextView>(R.id.emptyTextView)
                .text = if (isActive) getString(R.string.TXT_PROMOTION_No_Active_Coupon) else getString(R.string.TXT_PROMOTION_No_Invalid_Coupon)
        }
    }
}
