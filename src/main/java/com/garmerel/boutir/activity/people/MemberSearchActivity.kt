/*
 * Runs a live member search: text typed into the search field is debounced and handed to
 * MemberSearchViewModel, and its memberLiveData results come back through one observer. That
 * observer toggles the loading view and turns customers into PeopleMemberCell rows. Paging calls
 * the same view model method with the current text and false, gated by its hasMoreData flag.
 * bindCustomers reads the view model's isRefresh to decide how results are bound and which
 * progress indicator to hide. initCommon runs first, so the observer is attached before initEvent
 * can start a search.
 */
package com.garmerel.boutir.activity.people

import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.jakewharton.rxbinding4.widget.textChanges
import com.jaychang.srv.OnLoadMoreListener
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.people.cells.PeopleMemberCell
import com.garmerel.boutir.activity.people.viewModels.MemberSearchViewModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.ApiResult
import com.garmerel.boutir.model.SSMCustomer
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.setHidden
import com.garmerel.boutir.widget.theme.ThemeTextView
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.activity_member_search.*
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.util.concurrent.TimeUnit

class MemberSearchActivity : BasicActivity() {

    /**
     * Obtained lazily through Koin's viewModel delegate, so the instance outlives configuration
     * changes of this activity.
     */
    private val memberSearchViewModel: MemberSearchViewModel by viewModel()

    override fun setLayout(): Int = R.layout.activity_member_search

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    override fun onPause() {
        super.onPause()
        // Closes the keyboard whenever the screen leaves the foreground, since initEvent forces it
        // open.
        val manager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        manager.hideSoftInputFromWindow((searchView.editTextView.windowToken), 0)
    }

    private fun initCommon() {
        recyclerLoadingView.visibility = View.GONE

        recyclerBaseView.onRefreshEnabled(false)

        background.setBackgroundResource(ColorUtils.shared.getThemePrimaryColorIds())
        recyclerBaseView.setEmptyString(R.string.TXT_APP_No_Search_Result)

        // Every state except Loading hides the loading view; an Error whose message is null shows
        // no dialog.
        memberSearchViewModel.memberLiveData.observe(this, { result ->
            when (result) {
                is ApiResult.Loading -> {
                    recyclerLoadingView.visibility = View.VISIBLE
                }
                is ApiResult.Error -> {
                    recyclerLoadingView.visibility = View.GONE
                    result.throwable.message?.let {
                        showMessageDialog(it)
                    }
                }
                is ApiResult.Success -> {
                    recyclerLoadingView.visibility = View.GONE
                    // A null result list is bound as empty, which bindCustomers treats as no
                    // results when the view model reports a refresh.
                    bindCustomers(result.result.orEmpty())
                }
                is ApiResult.Empty -> {
                    recyclerLoadingView.visibility = View.GONE
                    bindCustomers(emptyList())
                }
                else -> {
                    recyclerLoadingView.visibility = View.GONE
                }
            }
        })
    }

    private fun initEvent() {
        cancelView.setOnClickListener {
            finish()
        }

        // skip(1) drops the value textChanges emits on subscription, and with the 500 ms debounce,
        // typing "ann" quickly issues one search for "ann" rather than three. debounce delivers on
        // a background scheduler, so observeOn brings each value back to the main thread before
        // views are touched.
        searchView.editTextView.textChanges()
            .skip(1)
            .debounce(500, TimeUnit.MILLISECONDS)
            .map { it.toString() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                if (it.isEmpty()) {
                    // A cleared query clears the list and hides the empty hint, so a blank field
                    // shows neither rows nor a no-results message.
                    recyclerBaseView.removeAllCells()
                    recyclerBaseView.findViewById<ThemeTextView>(R.id.emptyDateHintView).setHidden(true)
                } else {
                    memberSearchViewModel.onSearchMember(it)
                }
            }.addTo()

        recyclerBaseView.recyclerView.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                // Requests the next page for whatever text is in the field now, not the last
                // debounced value.
                memberSearchViewModel.onSearchMember(searchView.editTextView.text.toString(), false)
            }

            override fun shouldLoadMore(): Boolean {
                // Paging is gated on the view model's hasMoreData flag.
                return memberSearchViewModel.hasMoreData
            }
        })

        searchView.editTextView.requestFocus()
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).toggleSoftInput(InputMethodManager.SHOW_FORCED, 1)
    }

    private fun showNoResults() {
        recyclerBaseView.removeAllCells()
        recyclerBaseView.checkAndShowEmptyView()
    }

    private fun bindCustomers(members: List<SSMCustomer>) {
        val cells = ArrayList<PeopleMemberCell>()
        // An empty result counts as no results only on a refresh. An empty load-more page falls
        // through and is bound as zero cells, so the loading footer is still hidden.
        if (members.isEmpty() && memberSearchViewModel.isRefresh == true) {
            showNoResults()
            return
        }

        for(customer in members) {
            val cell = PeopleMemberCell(customer)
            cell.setOnCellClickListener { memberModel ->
                App.me.trackingEventGA("SSM", "People_member_info")
                startActivity<PeopleMemberDetailsActivity>(
                    "id" to memberModel.id,
                    "ISLOADORDERHISTORYKEY" to true
                )
            }

            cells.add(cell)
        }

        // setCells receives isRefresh, and the same flag picks which progress indicator is hidden
        // next.
        recyclerBaseView.setCells(cells, memberSearchViewModel.isRefresh)
        if (memberSearchViewModel.isRefresh == true) {
            recyclerBaseView.isHiddenSwipeRefresh()
        } else {
            recyclerBaseView.isHiddenLoadingStatus()
        }

        recyclerBaseView.checkAndShowEmptyView()
    }
}
