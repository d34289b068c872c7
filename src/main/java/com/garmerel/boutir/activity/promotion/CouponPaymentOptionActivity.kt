/*
 * Shows a list of coupon payment options and hands the chosen one back to whoever listens on an
 * event bus. The option passed in through the intent is given to the view model. Each list the
 * view model emits on dataSource rebuilds the cells. Tapping a cell pushes its position into
 * selectOptionSubject. Returning reads that position, picks the matching item from the current
 * list, posts it on the COUPONPAYMENTOPTION channel and closes the screen.
 */
package com.garmerel.boutir.activity.promotion

import android.os.Bundle
import androidx.lifecycle.Observer
import com.jaychang.srv.SimpleCell
import com.jaychang.srv.SimpleRecyclerView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.people.cells.CommonFilterCell
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.promotion.Models.CouponPaymentOptionCellModel
import com.garmerel.boutir.activity.viewmodels.CouponPaymentOptionViewModel
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.utils.showConfirmDialog
import com.garmerel.boutir.widget.NToolbar
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class CouponPaymentOptionActivity : BasicActivity() {
    /**
     * Lazy, so the intent is read on first use. It is null when the extra is missing.
     */
    private val selectedOption: CouponPaymentOptionCellModel? by lazy {
        (intent.getSerializableExtra(COUPONPAYMENTOPTION) as CouponPaymentOptionCellModel?)
    }
    companion object {
        /**
         * The same key serves as the intent extra name and the event bus channel name.
         */
        const val COUPONPAYMENTOPTION = "COUPONPAYMENTOPTION"
    }
    override fun setLayout() = R.layout.activity_coupon_payment_option
    /**
     * Creating the view model is what first reads selectedOption.
     */
    internal val viewModel: CouponPaymentOptionViewModel by viewModel { parametersOf(selectedOption) }
    override fun onBindView(savedInstanceState: Bundle?) {
        findViewById<NToolbar>(R.id.toolbar).leftIconView.setOnShakeProofClickListener {
            // When there are unsaved changes, the user is asked first: true posts the selection
            // and closes, false closes without posting.
            if(viewModel.isNeedToSave){
                val message = getString(R.string.TXT_STORE_Save_Before_Back)
                showConfirmDialog(message, finishActivity = true) {
                    when (it) {
                        true -> {
                            returnToParent()
                        }
                        false -> finish()
                    }
                }
            }else{
                finish()
            }
        }.apply { this.addTo() }
        findViewById<NToolbar>(R.id.toolbar).rightTextView.setOnShakeProofClickListener {
            returnToParent()
        }.apply { this.addTo() }

        // Each emission clears and rebuilds every cell. Errors are swallowed, so the list keeps
        // its last contents.
        viewModel.dataSource
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                // errors are ignored
                onError = {

                },
                onNext = {
                    bindCell(it)
                }
            )

        viewModel.loadingStatus.observe(this, Observer {
            when (it) {
                OutputProtocolType.Loading -> {
                    showLoading()
                }
                OutputProtocolType.Success -> {
                    hideLoading()
                }
                is OutputProtocolType.Failure -> {
                    hideLoading()
                    // If the failure has no localized message, no dialog is shown.
                    it.throwable.localizedMessage?.let { string ->  showMessageDialog(string)}
                }
                else -> { }
            }
        })
    }
    private fun bindCell(model : List<CouponPaymentOptionCellModel>){
        findViewById<SimpleRecyclerView>(R.id.recycleView).removeAllCells()
        val cells = ArrayList<SimpleCell<*, *>>()
        cells.addAll(model.mapIndexed { index, it ->
            CommonFilterCell(Triple(false, it, -1)).apply {
                this.setOnCellClickListener(SimpleCell.OnCellClickListener {
                    // The index is the cell's position in the list that built it, so it lines up
                    // with data.get(index) below.
                    viewModel.selectOptionSubject.onNext(index)
                })
            }
        })
        findViewById<SimpleRecyclerView>(R.id.recycleView).addCells(cells)
    }
    fun returnToParent(){
        // Requires both a selected index and a loaded list. Otherwise `!!` throws, and an
        // out-of-range index makes get throw.
        val index = viewModel.selectOptionSubject.value!!
        val data = viewModel.dataSource.value!!
        val returnOption = data.get(index)
        LiveEventBus.get(COUPONPAYMENTOPTION, CouponPaymentOptionCellModel::class.java).post(returnOption)
        finish()
    }


}
