/*
 * Shows a single-choice list of credit history filter categories fetched from the server and hands
 * the chosen one back to the screen that opened it. onBindView sets up the reset label, starts the
 * fetch and wires the reset and done buttons. The fetch builds one row per category, keeps each
 * row in itemViewList with its model as the view tag, and marks the row matching the category
 * passed in through the intent. Which row is selected is held only by which row's check image is
 * visible. The done button reads the selection back from there and posts that row's model on the
 * caller's event bus key before finishing.
 */
package com.garmerel.boutir.activity.credit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.jakewharton.rxbinding4.view.clicks
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.credit.models.CreditHistoryFilterModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getCreditFilterCategories
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.LanguageUtil
import com.garmerel.boutir.utils.isHidden
import com.garmerel.boutir.utils.setFilterColor
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.theme.ThemeTextView
import com.garmerel.boutir.widget.theme.ThemeToolbar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

class CreditHistoryFilterActivity : BasicActivity() {

    /**
     * Inflated category rows in display order, each tagged with its CreditHistoryFilterModel;
     * onChangeItem and the done button both scan this list.
     */
    private var itemViewList = arrayListOf<View>()

    /**
     * Re-read from the intent on every access; when the caller sent nothing, a default-constructed
     * model is used and matched by category like any other.
     */
    private val currentFilterType: CreditHistoryFilterModel
        get() = (intent.getSerializableExtra("SelectedFilterTypeKey") as CreditHistoryFilterModel?
            ?: CreditHistoryFilterModel())

    /**
     * Event bus key to report the result on; when it is absent, done closes the screen without
     * posting anything.
     */
    private val callBackResult: String?
        get() = intent.getStringExtra("CallBackResultKey")

    override fun setLayout(): Int? {
        return R.layout.activity_credit_history_filter
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    override fun onResume() {
        super.onResume()
        AppUtils.shared.setStatusBarColor(this, R.color.COLOR_Plan_Nai)
        findViewById<ThemeToolbar>(R.id.newToolbar).setBackgroundResource(R.color.COLOR_Plan_Nai)
    }

    private fun initCommon() {
        needBackButton = true
        findViewById<ThemeTextView>(R.id.rightItem).text = getString(R.string.TXT_ORDER_filter_reset)
        getFilterCategories()
    }

    private fun initEvent() {
        // Reset only moves the check mark to the row whose category is "all"; nothing is reported
        // until done is pressed.
        addTo(findViewById<ThemeTextView>(R.id.rightItem).setOnShakeProofClickListener {
            onChangeItem(CreditHistoryFilterModel("all"))
        })

        addTo(findViewById<ThemeTextView>(R.id.doneButton).setOnShakeProofClickListener {
            // first throws NoSuchElementException when no row is checked, for example before the
            // categories have loaded or when no category matched the initial filter.
            val filterType = itemViewList.first {
                !it.findViewById<ImageView>(R.id.selectedImageView).isHidden
            }
            val model = filterType.tag as CreditHistoryFilterModel
            callBackResult?.let {
                LiveEventBus.get(it, CreditHistoryFilterModel::class.java).post(model)
            }
            finish()
        })
    }

    private fun getFilterCategories() {
        lifecycleScope.launch {
            // The request runs on the IO dispatcher through flowOn. A non-null throwable in the
            // result is rethrown so that catch handles server-reported errors and thrown
            // exceptions the same way.
            flow {
                val result = RxServiceFactory.shared
                    .getCreditFilterCategories(LanguageUtil.appLanguageType.identifier)
                result.throwable?.let { throw it }
                emit(result.results)
            }
            .flowOn(Dispatchers.IO)
            .onStart { showLoading() }
            .catch {
                // On failure no rows are built, so the list stays empty and the user only sees the
                // message when one exists.
                hideLoading()
                it.message?.let { it1 -> showMessageDialog(it1) }
            }
            .collect {
                hideLoading()
                createFilterView(it)
            }
        }
    }

    private fun createFilterView(list: List<CreditHistoryFilterModel>) {
        findViewById<LinearLayout>(R.id.filterContainerView).removeAllViews()
        list.forEach {
            // The container is passed for layout params, but attachToRoot is false, so the row is
            // attached only once, by addView below.
            val view = LayoutInflater.from(this).inflate(R.layout.cell_common_filter, findViewById<LinearLayout>(R.id.filterContainerView), false)
            view.tag = it
            view.findViewById<TextView>(R.id.filterTitleTextView).text = it.displayName
            view.findViewById<ImageView>(R.id.arrowImageView).isHidden = true
            if (App.me.isEnterpriseUser()) {
                view.findViewById<ImageView>(R.id.selectedImageView).setFilterColor(this)
            }
            // The click reads the model back from the tag rather than capturing it, so the tag is
            // the single source of each row's model.
            addTo(view.clicks().subscribe {
                onChangeItem(view.tag as CreditHistoryFilterModel)
            })
            itemViewList.add(view)
            findViewById<LinearLayout>(R.id.filterContainerView).addView(view)
        }
        // Runs after every row exists so the initial filter can be matched; if no category
        // matches, no row is checked.
        onChangeItem(this.currentFilterType)
    }

    private fun onChangeItem(type: CreditHistoryFilterModel) {
        itemViewList.forEach {
            // Rows match on category alone, so every row sharing the chosen category is checked
            // and the others are unchecked.
            val check = (it.tag as CreditHistoryFilterModel).category == type.category
            it.findViewById<ImageView>(R.id.selectedImageView).isHidden = !check
        }
    }

}
