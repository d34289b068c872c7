/*
 * Builds every combination of a product's option types as option rows, shows them as cells in a
 * recycler view, and lets the user edit them before saving. initCommon reads the intent extras and
 * builds productOptionList as a cross product of optionTypeList. bindProductOption then fills each
 * row from preset extras or from the product's existing options. On the toolbar's right button,
 * validate gathers the enabled rows. A product without an itemId gets them back through the
 * activity result; otherwise the removed options are computed and the change is sent through
 * DataRepository. A sticky EventBus event, received between onStart and onStop, replaces the row
 * at currentPosition after a discount is set.
 */
package com.garmerel.boutir.activity.product

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.jaychang.srv.SimpleCell
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.product.cell.ProductOptionSetUpCell
import com.garmerel.boutir.activity.product.models.ProductModel
import com.garmerel.boutir.app.EventConstant
import com.garmerel.boutir.app.EventConstantForProduct
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.FinishActivityManager
import com.garmerel.boutir.manager.onModifyItemOption
import com.garmerel.boutir.model.ProductOption
import com.garmerel.boutir.utils.BTThrowable
import kotlinx.android.synthetic.main.activity_product_option_setup.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import org.json.JSONArray
import org.json.JSONObject
import java.io.Serializable

class ProductOptionSetupNewActivity: BasicActivity() {

    /**
     * Stays null when the intent extra is missing or is not a ProductModel.
     */
    private var product: ProductModel? = null
    /**
     * One entry per cell in the same order, so a cell position indexes this list directly.
     */
    private val productOptionList = arrayListOf<ProductOption>()
    /**
     * Enabled rows collected by validate; these are returned to the caller or saved.
     */
    private val productOptionListResult = arrayListOf<ProductOption>()
    /**
     * Existing options whose id is absent from productOptionListResult, filled by setupDeletedList
     * and sent as "deleted".
     */
    private val productOptionDeletedListResult = arrayListOf<ProductOption>()
    /**
     * -1.0 means no preset was passed; for a product without options, an original price extra of
     * -2.0 makes bindProductOption reset original_price to -1.0.
     */
    private var optionPrice: Double = -1.0
    private var optionStock: Int = -1
    private var optionOriginalPrice: Double = -1.0
    /**
     * Set by a cell's onSettingDiscount callback and read by the discount event handler; -1 until
     * a cell sets it.
     */
    private var currentPosition = -1

    companion object {
        const val EXTRA_PRODUCT = "EXTRA_PRODUCT"
        const val EXTRA_OPTION_PRICE = "EXTRA_OPTION_PRICE"
        const val EXTRA_OPTION_ORIGINAL_PRICE = "EXTRA_OPTION_ORIGINAL_PRICE"
        const val EXTRA_OPTION_STOCK = "EXTRA_OPTION_STOCK"
    }

    override fun setLayout(): Int? = R.layout.activity_product_option_setup

    override fun onStart() {
        super.onStart()
        // Registering here delivers a sticky discount event posted while the discount screen was
        // on top once this screen starts again.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    // EVENT

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onUpdateItemOptionDiscount(event: EventConstant.OnUpdateItemOptionDiscount) {
        // Removing the sticky event stops it from being delivered again at the next registration
        // in onStart.
        EventBus.getDefault().removeStickyEvent(event)
        val productOption = event.productOption
        // Relies on currentPosition having been set by onSettingDiscount; at -1 this indexing
        // throws.
        productOptionList[currentPosition] = productOption
        @Suppress("UNCHECKED_CAST")
        val cell = recyclerView.allCells[currentPosition] as SimpleCell<ProductOption, *>
        cell.item = productOption
        // The payload 1 requests a partial rebind of that single row.
        recyclerView.adapter?.notifyItemChanged(currentPosition, 1)
    }

    // INIT

    private fun initCommon() {
        val extraProduct = intent.getSerializableExtra(EXTRA_PRODUCT)
        this.product = extraProduct as? ProductModel
        optionPrice = intent.getDoubleExtra(EXTRA_OPTION_PRICE, -1.0)
        optionOriginalPrice = intent.getDoubleExtra(EXTRA_OPTION_ORIGINAL_PRICE, -1.0)
        optionStock = intent.getIntExtra(EXTRA_OPTION_STOCK, -1)

        // The list must be built first because bindProductOption creates its cells from
        // productOptionList.
        createProductOptionListWithType()
        bindProductOption()
    }

    private fun initEvent() {
        toolbar.leftIconView.setOnClickListener { finish() }
        toolbar.rightTextView.setOnClickListener {
            try {
                // validate throws BTThrowable before the product is touched; the catch below shows
                // its message in a dialog.
                validate()

                val productId = product?.itemId
                // With no itemId the options are written into the product and handed back to the
                // caller instead of being sent to the server.
                if (productId.isNullOrEmpty()) {
                    product?.optionList?.clear()
                    product?.optionList?.addAll(productOptionListResult)

                    val result = Intent().apply {
                        putExtra("EXTRA_PRODUCT_OPTION", product as Serializable?)
                    }
                    setResult(Activity.RESULT_OK, result)
                    finish()

                } else {
                    // Depends on productOptionListResult, which validate has just filled.
                    setupDeletedList()

                    saveProductOption()
                }
            } catch (e: BTThrowable) {
                showMessageDialog(e.message)
            }
        }
    }

    // LOGICS

    private fun createProductOptionListWithType() {

        // Example: Color [Red, Blue] then Size [S, M, L] gives 2 rows, then 6 rows ordered Red-S,
        // Red-M, Red-L, Blue-S, Blue-M, Blue-L. A type with no values after seeding empties the
        // list, and the next non-empty type seeds it again.
        val list = arrayListOf<ProductOption>()
        product?.optionTypeList?.forEach { itemType ->

            // If optionList has no items, seed with first type
            if (list.isEmpty()) {

                itemType.optionList.forEach { option ->
                    val productOption = ProductOption(arrayListOf(arrayListOf(itemType.name, option)))
                    list.add(productOption)
                }
            } else {
                // Build the temp list
                val subList = arrayListOf<ProductOption>()
                list.forEach { productOption ->
                    itemType.optionList.forEach { option ->
                        val dimensionValues = arrayListOf<ArrayList<String>>()
                        // The outer pair list is copied so each new row gets its own list, while
                        // the inner pairs are shared.
                        dimensionValues.addAll(productOption.dimension_values)
                        dimensionValues.add(arrayListOf(itemType.name, option))
                        subList.add(ProductOption(dimensionValues))
                    }
                }
                list.clear()
                list.addAll(subList)
            }
        }

        productOptionList.clear()
        productOptionList.addAll(list)
    }

    private fun bindProductOption() {
        val cells = arrayListOf<SimpleCell<*, *>>()
        // Without existing options, the intent presets decide the prices and stock.
        if (product?.optionList.isNullOrEmpty()) {

            recyclerView.removeAllCells()

            for (i in 0 until productOptionList.size) {
                val option = productOptionList[i]
                // Both prices preset sets both, an original price of -2.0 sets price and clears
                // original_price to -1.0, and otherwise only price is set.
                if (optionPrice != -1.0 && optionOriginalPrice != -1.0) {
                    option.price = optionPrice
                    option.original_price = optionOriginalPrice
                }
                else if(optionPrice != -1.0 && optionOriginalPrice == -2.0){
                    option.price = optionPrice
                    option.original_price = -1.0
                }
                else if (optionPrice != -1.0) {
                    option.price = optionPrice
                }
                if (optionStock != -1) option.quantity = optionStock
                // Filling nulls here keeps the non-null assertions in saveProductOption from
                // failing for these rows.
                if (option.hasTierPrice == null) option.hasTierPrice = false
                if (option.memberTierPrices == null) option.memberTierPrices = listOf()

                // Rows are editable only while the product has no itemId.
                val isEnable = product?.itemId.isNullOrEmpty()
                option.isEnable = isEnable
                val cell = ProductOptionSetUpCell(option).apply {
                    enabled = isEnable
                }
                // The position indexes productOptionList because cells are added in list order. A
                // discount needs an original price above zero; otherwise a tip dialog is shown.
                cell.onSettingDiscount = { position ->
                    this.currentPosition = position
                    val productOption = productOptionList[position]

                    if(productOption.original_price <= 0) {
                        showMessageDialog(R.string.TXT_ITEM_Option_Origin_Price_Tip)
                    }
                    else {
                        startActivity<ProductDiscountActivity>("ITEM_OPTION" to productOption)
                    }
                }
                cells.add(cell)
            }
        } else {

            // Compare with the product's existing options
            for (i in 0 until productOptionList.size) {

                val option = productOptionList[i]

                // Presets apply one by one here and are then replaced by a matching existing
                // option's values.
                if (optionPrice != -1.0) option.price = optionPrice
                if (optionOriginalPrice != -1.0) option.original_price = optionOriginalPrice
                if (optionStock != -1) option.quantity = optionStock

                val optionListItem = product?.optionList ?: arrayListOf()
                var isFound = false
                // A row matches when every one of its pairs appears in the existing option's
                // dimension_values, in any order; extra pairs in the existing option do not block
                // a match, and the first match wins.
                for (optionItem in optionListItem) {
                    var isAllMatch = true
                    option.dimension_values.forEach dimensionValue@{ dimensionValue ->
                        if (!optionItem.dimension_values.contains(dimensionValue)) {
                            isAllMatch = false
                            // This only skips to the next pair; the loop continues, but isAllMatch
                            // stays false.
                            return@dimensionValue
                        }
                    }
                    if (isAllMatch) {
                        option.id = optionItem.id
                        option.quantity = optionItem.quantity
                        option.price = optionItem.price
                        option.original_price = optionItem.original_price

                        option.isHas_member_price = optionItem.isHas_member_price
                        option.member_price = optionItem.member_price
                        option.isDiscount = optionItem.isDiscount
                        option.weight = optionItem.weight

                        option.hasTierPrice = optionItem.hasTierPrice
                        option.memberTierPrices = optionItem.memberTierPrices

                        isFound = true
                        break
                    }
                }
                // Only combinations that already exist are enabled; new ones are shown disabled,
                // and validate skips them.
                option.isEnable = isFound
                val cell = ProductOptionSetUpCell(option).apply {
                    enabled = isFound
                }
                cell.onSettingDiscount = { position ->
                    this.currentPosition = position
                    val productOption = productOptionList[position]

                    if(productOption.original_price <= 0) {
                        showMessageDialog(R.string.TXT_ITEM_Option_Origin_Price_Tip)
                    }
                    else {
                        startActivity<ProductDiscountActivity>("ITEM_OPTION" to productOption)
                    }
                }
                cells.add(cell)
            }
        }


        recyclerView.addCells(cells)
    }

    private fun saveProductOption() {

        // Each option type becomes {"name": ..., "values": [...]}.
        val types = JSONArray()
        product?.optionTypeList?.forEach {
            val obj = JSONObject()
            obj.put("name", it.name)
            val values = JSONArray()
            it.optionList.forEach {
                values.put(it)
            }
            obj.put("values", values)
            types.put(obj)
        }

        val deleteIds = JSONArray()
        productOptionDeletedListResult.forEach {
            deleteIds.put(it.id)
        }

        val itemOptions = JSONArray()
        productOptionListResult.forEach { item ->

            val obj = JSONObject()
            val originPrice = item.original_price
            val price = item.price
            obj.put("original_price", originPrice)
            if (item.isHas_member_price) {
                obj.put("has_member_price", true)
                obj.put("member_price", item.member_price)
                obj.put("price", originPrice)
            }
            else if(item.hasTierPrice!!) {
                obj.put("has_member_tier_prices", true)
                val tiers = JSONArray()

                // ItemOptionTierPriceModel
                val filterList = item.memberTierPrices!!.filter { it.tierTitle.length > 0 }

                filterList.forEach {
                    val tierObj = JSONObject()
                    tierObj.put("tier_level_id", it.tierId)
                    tierObj.put("price", it.price)
                    tiers.put(tierObj)
                }
                obj.put("member_tier_prices", tiers)
                obj.put("price", item.original_price)
            } else {
                obj.put("has_member_price", false)
                obj.put("member_price", originPrice)
                if (item.isDiscount) {
                    obj.put("price", price)
                } else {
                    obj.put("price", originPrice)
                }
            }
            // Each pair is written as a nested array, for example [["Color","Red"],["Size","S"]].
            val dimensionValues = JSONArray()
            item.dimension_values.forEach {
                val dimensionValue = JSONArray()
                it.forEach {
                    dimensionValue.put(it)
                }
                dimensionValues.put(dimensionValue)
            }
            obj.put("dimension_values", dimensionValues)
            obj.put("id", item.id)
            obj.put("quantity", item.quantity)
            obj.put("weight", item.weight)
            itemOptions.put(obj)
        }

        val inputData = JSONObject()
        inputData.put("deleted", deleteIds)
        inputData.put("inputs", itemOptions)
        inputData.put("dimensions", types)

        // API
        showLoading()
        // This path runs only after itemId was found non-empty, so product is non-null here.
        DataRepository.shared.onModifyItemOption(product!!.itemId, inputData) { _, error ->
            hideLoading()
            // Success is judged by the absence of an error message; the response data is ignored.
            val message = error?.localizedMessage
            if (message != null) {
                showMessageDialog(message)
            } else {
                goToEditProductPage()
            }
        }
    }

    private fun validate() {
        // Cleared on every press so repeated taps do not pile up rows. The first enabled row whose
        // original_price is still -1.0 throws code 699, and rows added before it stay until the
        // next call.
        productOptionListResult.clear()
        productOptionList.forEach {
            if(it.isEnable) {
                if (it.original_price == -1.0) {
                    throw BTThrowable(getString(R.string.TXT_APP_Msg_input_field) + " : " + getString(R.string.TXT_ITEM_Item_price), 699)
                }
                productOptionListResult.add(it)
            }
        }
    }

    private fun setupDeletedList() {
        productOptionDeletedListResult.clear()
        // A product without existing options has nothing to delete.
        if(product?.optionList.isNullOrEmpty()) return
        product?.optionList?.forEach { option ->
            var isAvailable = false
            productOptionListResult.forEach{
                // Options are compared by id only, so a kept row must carry the id copied from its
                // matching existing option.
                if(it.id == option.id){
                    isAvailable = true
                    // This leaves only the current lambda call; the remaining entries are still
                    // compared.
                    return@forEach
                }
            }
            if(!isAvailable)
                productOptionDeletedListResult.add(option)
        }
    }

    private fun goToEditProductPage() {
        product?.let {
            // Posted as sticky so the edit screen receives it even if it registers after the post.
            EventBus.getDefault().postSticky(
                EventConstantForProduct.OnUpdateProductItemOptions(
                    productOptionListResult,
                    it.optionTypeList
                )
            )
        }
        FinishActivityManager.shared.finishTargetAfterActivity(EditProductNewActivity::class.java)
    }
}
