/*
 * Lets the user edit up to three option types for a product, each holding a list of option values.
 * It keeps the number of value combinations at or below a fixed limit. The product comes in as a
 * serializable extra, and its types are copied into a working list. The recycler view is rebuilt
 * from that list after every add or delete. The toolbar's right button does one of two things: it
 * validates the types and opens the setup screen for a result, or, once every type has been
 * removed, it offers to delete all existing options on the server. Either way, the outcome is
 * posted as sticky events and the screen closes.
 */
package com.garmerel.boutir.activity.product

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.jaychang.srv.SimpleCell
import com.jaychang.srv.SimpleRecyclerView
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.product.cell.ProductOptionCreateNewCell
import com.garmerel.boutir.activity.product.cell.ProductOptionNewCell
import com.garmerel.boutir.activity.product.models.ProductModel
import com.garmerel.boutir.app.EventConstant
import com.garmerel.boutir.app.EventConstantForProduct
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.onModifyItemOption
import com.garmerel.boutir.model.ItemOptionType
import com.garmerel.boutir.model.ProductOption
import com.garmerel.boutir.utils.BTThrowable
import com.garmerel.boutir.widget.NToolbar
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.internals.AnkoInternals
import org.json.JSONArray
import org.json.JSONObject

class ProductOptionActivity : BasicActivity() {

    /**
     * Null when the extra is missing or is not a ProductModel; the null-safe calls below then do
     * nothing.
     */
    private var product: ProductModel? = null
    /**
     * Working copy that the cells edit. It is written back into product only after validate
     * succeeds, so an abandoned edit leaves product's own list untouched.
     */
    private val productOptionTypeList: MutableList<ItemOptionType> = mutableListOf()

    /**
     * Request code that onActivityResult matches to recognise the setup screen's reply.
     */
    private val RESULT_EDIT_PRODUCT_OPTION = 1005

    /**
     * Upper bound on the product of all value counts. For example, 10 × 10 × 3 = 300 passes, but
     * 10 × 10 × 4 = 400 is rejected.
     */
    private val maximumCount = 398

    override fun setLayout(): Int? {
        return R.layout.activity_product_options
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful reply that carries data is handled; a cancelled setup leaves this
        // screen open for more edits.
        if (requestCode == RESULT_EDIT_PRODUCT_OPTION && resultCode == Activity.RESULT_OK && data != null) {
            val product: ProductModel = data.getSerializableExtra("EXTRA_PRODUCT_OPTION") as ProductModel
            // Posted sticky so that a subscriber that registers after this screen finishes still
            // receives the new lists.
            EventBus.getDefault().postSticky(EventConstantForProduct.OnUpdateProductItemOptions(product.optionList, product.optionTypeList))
            finish()
        }
    }

    private fun initCommon() {
        product = intent.getSerializableExtra(EXTRA_PRODUCT) as? ProductModel
        // Copies the elements rather than sharing the list, so removals here do not change product
        // until onHandleSetupOption copies them back.
        product?.optionTypeList?.run {
            productOptionTypeList.addAll(this)
        }
        bindOptionType()
    }

    private fun initEvent() {
        findViewById<NToolbar>(R.id.toolbar).leftIconView.apply {
            setOnClickListener {
                finish()
            }
        }

        findViewById<NToolbar>(R.id.toolbar).rightTextView.apply {
            setOnClickListener {
                onHandleSetupOption()
            }
        }
    }

    private fun onHandleSetupOption() {
        // An empty working list means the user removed every type. bindOptionType shows the button
        // in this state only when real options already exist to delete.
        if (productOptionTypeList.isEmpty()) {
            product?.optionList?.takeIf { it.isNotEmpty() }?.run {
                showMessageDialog(R.string.TXT_Confirm, R.string.TXT_APP_Cancel,
                        R.string.TXT_item_option_confirm_delete_all_item_options) {
                    // Deletion starts only when the dialog callback reports true.
                    if (it) {
                        deleteAllProductOptions()
                    }
                }
            }
        } else {
            try {
                validate()
                // Clearing and then refilling replaces product's types with the edited ones.
                // Because this runs after validate, a thrown error leaves product unchanged.
                product?.optionTypeList?.clear()
                product?.optionTypeList?.addAll(productOptionTypeList)

                product?.run {
                    AnkoInternals.internalStartActivityForResult(this@ProductOptionActivity, ProductOptionSetupNewActivity::class.java, RESULT_EDIT_PRODUCT_OPTION, arrayOf(EXTRA_PRODUCT to this))
                }
            } catch (throwable: BTThrowable) {
                showMessageDialog(throwable.message)
            }
        }
    }

    private fun bindOptionType() {
        // Every add or delete rebuilds all cells from the working list, so the cells never hold
        // state that differs from the list.
        findViewById<SimpleRecyclerView>(R.id.recyclerView).removeAllCells()

        val cells: MutableList<SimpleCell<*, *>> = mutableListOf()

        // create option view
        if (productOptionTypeList.isNotEmpty()) {
            findViewById<NToolbar>(R.id.toolbar).rightTextView.visibility = View.VISIBLE
            findViewById<NToolbar>(R.id.toolbar).rightTextView.text = getString(R.string.TXT_APP_Next)
            productOptionTypeList.forEach {
                val cell = ProductOptionNewCell(it)
                // Deleting a type removes it from the working list and redraws everything, which
                // also refreshes the toolbar button.
                cell.onDeleteOptionType = {
                    productOptionTypeList.remove(it)
                    bindOptionType()
                }
                // Lets the cell ask whether the combination limit still holds; the Boolean comes
                // from checkItemOptionCount.
                cell.checkAddItemOption = {
                    checkItemOptionCount()
                }
                cells.add(cell)
            }
        } else {
            // there are existing item option let user deleted all
            if (product?.optionList.isNullOrEmpty()) {
                findViewById<NToolbar>(R.id.toolbar).rightTextView.visibility = View.GONE
            } else if (product!!.optionList[0].id == "${product!!.itemId}-default") {
                findViewById<NToolbar>(R.id.toolbar).rightTextView.visibility = View.GONE
            } else {
                findViewById<NToolbar>(R.id.toolbar).rightTextView.visibility = View.VISIBLE
                findViewById<NToolbar>(R.id.toolbar).rightTextView.text = getString(R.string.TXT_APP_Save)
            }
        }

        // create button create new option type
        val cell = ProductOptionCreateNewCell(Unit)
        cell.setOnCellClickListener(object : SimpleCell.OnCellClickListener<Unit> {
            override fun onCellClicked(item: Unit) {
                // No more than three option types are allowed.
                if (productOptionTypeList.size < 3) {
                    // Counts are checked before the new type is added. The new type starts with
                    // two blank values, which validate will reject until they are filled in.
                    if (checkItemOptionCount()) {
                        productOptionTypeList.add(ItemOptionType("", mutableListOf("", "")))
                        bindOptionType()
                    }
                } else {
                    showMessageDialog(getString(R.string.TXT_item_option_type_max_alert))
                }
            }
        })
        cells.add(cell)

        findViewById<SimpleRecyclerView>(R.id.recyclerView).addCells(cells)
    }

    private fun checkItemOptionCount(): Boolean {
        // Multiplies the value counts of all types, so sizes [3, 4, 2] give 24. With no types,
        // reduceOrNull returns null and the check passes.
        val optionCount = productOptionTypeList
                .map { it.optionList.size }
                .reduceOrNull { acc, value -> acc * value }

        optionCount?.run {
            if (this > maximumCount) {
                showMessageDialog(getString(R.string.TXT_Product_Item_Option_Count_Alert))
                return false
            }
        }
        return true
    }

    @Throws(BTThrowable::class)
    private fun validate() {
        // All validation failures use code 699. The first failure found is the one shown.
        if (productOptionTypeList.size <= 0) {
            throw BTThrowable(getString(R.string.TXT_item_option_type_at_least_one_alert), 699)
        }

        productOptionTypeList.forEach {
            if (it.name.isEmpty()) {
                throw BTThrowable(getString(R.string.TXT_APP_Msg_input_field) + ": " + getString(R.string.TXT_item_option_option_type_name), 699)
            }
            if (it.optionList.isEmpty()) {
                throw BTThrowable(getString(R.string.TXT_APP_Msg_input_field) + ": " + getString(R.string.TXT_item_option), 699)
            }
            // Catches blank values, such as the two placeholders added by the create cell.
            if (it.optionList.any { it.isEmpty() }) {
                throw BTThrowable(getString(R.string.TXT_APP_Msg_input_field) + ": " + getString(R.string.TXT_item_option), 699)
            }
        }
    }

    private fun deleteAllProductOptions() {
        // Without a non-empty item id, nothing is sent and no loading indicator is shown.
        product?.takeIf { it.itemId.isNotEmpty() }?.run {
            showLoading()

            // The labels let the inner blocks reach each array. The request lists every existing
            // option id under "deleted" and sends empty "inputs" and "dimensions".
            JSONArray().run dimensions@ {
                JSONArray().run deleted@ {
                    product?.optionList?.forEach {
                        this@deleted.put(it.id)
                    }

                    JSONArray().run inputs@ {
                        JSONObject().run JSONObject@ {
                            put("deleted", this@deleted)
                            put("inputs", this@inputs)
                            put("dimensions", this@dimensions)

                            DataRepository.shared.onModifyItemOption(this@run.itemId, this@JSONObject) { _, throwable ->
                                hideLoading()

                                // On an error the message is shown and the screen stays open.
                                // Otherwise the product's options are cleared, the empty lists and
                                // the refreshed product are posted, and the screen closes.
                                throwable?.localizedMessage?.run {
                                    showMessageDialog(this)
                                } ?: run {
                                    product!!.itemOptions = ArrayList()
                                    EventBus.getDefault().postSticky(EventConstantForProduct.OnUpdateProductItemOptions(emptyList(), emptyList()))
                                    EventBus.getDefault().postSticky(EventConstant.RefreshProductListItem(product!!))
                                    finish()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Key for the ProductModel extra. It is read in initCommon and passed on to the setup
         * screen.
         */
        const val EXTRA_PRODUCT = "EXTRA_PRODUCT"
    }
}
