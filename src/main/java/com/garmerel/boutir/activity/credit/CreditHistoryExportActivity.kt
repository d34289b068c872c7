/*
 * Lets the user pick credit history export filters and then confirm an export.
 * loadExportCategories fills the view model's exportDataSource, and each emission is rebuilt by
 * bindCellData into header and item cells. Tapping an item forwards it to onChangeData. The done
 * button asks for confirmation before calling onConfirmExport. loadingStatus drives the screen's
 * feedback: a spinner while loading, an error dialog on failure, and a success dialog naming an
 * email address that closes the screen.
 */
package com.garmerel.boutir.activity.credit

import android.os.Bundle
import com.jaychang.srv.SimpleRecyclerView
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.credit.models.CreditHistoryTab
import com.garmerel.boutir.activity.credit.viewModels.CreditHistoryExportSectionModel
import com.garmerel.boutir.activity.credit.viewModels.CreditHistoryExportViewModel
import com.garmerel.boutir.activity.people.cells.CommonFilterCell
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.LanguageUtil
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.theme.ThemeTextView
import com.garmerel.boutir.widget.theme.ThemeToolbar
import org.koin.androidx.viewmodel.ext.android.viewModel

class CreditHistoryExportActivity : BasicActivity() {

    private val viewModel: CreditHistoryExportViewModel by viewModel()

    override fun setLayout(): Int? {
        return R.layout.activity_credit_history_export
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    /**
     * The status bar and toolbar colours are applied after super.onResume, on every return to the
     * foreground, so they are set last.
     */
    override fun onResume() {
        super.onResume()
        AppUtils.shared.setStatusBarColor(
            this,
            R.color.COLOR_Plan_Nai
        )
        findViewById<ThemeToolbar>(R.id.newToolbar).setBackgroundResource(R.color.COLOR_Plan_Nai)
    }

    private fun initCommon() {
        needBackButton = true

        viewModel.loadingStatus.observe(this) {
            when (it) {
                is OutputProtocolType.Loading -> {
                    hideKB()
                    showLoading()
                }
                is OutputProtocolType.Failure -> {
                    hideLoading()
                    // When the throwable has no message, return@observe leaves the observer
                    // without showing any dialog, although loading has already been hidden.
                    showMessageDialog(it.throwable.message ?: return@observe)
                }
                is OutputProtocolType.Success -> {
                    hideLoading()
                }
                is OutputProtocolType.SuccessResult -> {
                    // data is cast to String and substituted for the email_address placeholder.
                    // Acknowledging the dialog finishes the activity.
                    showMessageDialog(getString(R.string.TXT_Promotion_Credit_Manager_Export_Success).inject(
                        hashMapOf("email_address" to it.data as String)
                    )) {
                        finish()
                    }
                }
            }
        }

        viewModel.exportDataSource.observe(this) {
            bindCellData(it)
        }

        // Both observers are registered before the load starts, so the first emissions of
        // loadingStatus and exportDataSource reach this screen.
        viewModel.loadExportCategories()
    }

    private fun initEvent() {
        addTo(findViewById<ThemeTextView>(R.id.doneButton).setOnShakeProofClickListener {
            // The export runs only when the dialog reports true, which is the confirm choice;
            // cancelling does nothing.
            showConfirmDialog("", getString(R.string.TXT_Promotion_Credit_Manager_Export_Hint), R.string.TXT_ORDER_export, R.string.TXT_APP_Cancel, false, false, false) {
                if (it) {
                    viewModel.onConfirmExport()
                }
            }
        })
    }

    /**
     * The whole list is rebuilt from scratch for every emission rather than patched.
     */
    private fun bindCellData(dataSource : List<CreditHistoryExportSectionModel>) {

        val cells = arrayListOf<CommonFilterCell>()

        dataSource.forEach { section ->
            if (section.header == "category_header") {
                cells.add(CommonFilterCell(Triple(true, R.string.TXT_CATEGORY_Category, -1)))
            } else if (section.header == "day_header") {
                cells.add(CommonFilterCell(Triple(true, R.string.TXT_Promotion_Credit_Export_Days_Title, -1)))
            }

            section.items.forEach {
                if (it.obj is CreditHistoryTab) {
                    // For CreditHistoryTab items, displayName is overwritten with a localized
                    // title on every bind. Items holding other object types keep their own
                    // displayName.
                    it.displayName = getTabTitle(it.obj as CreditHistoryTab)
                }
                
                val cell = CommonFilterCell(Triple(false, it, -1))
                cell.setOnCellClickListener {
                    // The listener's it shadows the item. Its second element is the item stored in
                    // the cell's Triple, and that item is passed to onChangeData.
                    viewModel.onChangeData(it.second)
                }
                cells.add(cell)
            }
        }

        // Clearing first keeps repeated emissions from stacking duplicate cells.
        findViewById<SimpleRecyclerView>(R.id.recyclerView).removeAllCells()
        findViewById<SimpleRecyclerView>(R.id.recyclerView).addCells(cells)
    }

    private fun getTabTitle(type: CreditHistoryTab): String = when (type) {
        CreditHistoryTab.all -> getString(R.string.TXT_Promotion_Facebook_Ad_Create_Select_Product_All_Text)
        CreditHistoryTab.oneDay -> "1 ${getString(R.string.TXT_Promotion_Credit_Manager_Day_Title)}"
        // Outside Chinese, an "s" is appended after the day title for the 7- and 28-day tabs. The
        // oneDay tab never gets the suffix.
        CreditHistoryTab.seven -> "7 ${getString(R.string.TXT_Promotion_Credit_Manager_Day_Title)}${if (LanguageUtil.isChinese()) "" else "s"}"
        CreditHistoryTab.twentyEight -> "28 ${getString(R.string.TXT_Promotion_Credit_Manager_Day_Title)}${if (LanguageUtil.isChinese()) "" else "s"}"
    }
}
