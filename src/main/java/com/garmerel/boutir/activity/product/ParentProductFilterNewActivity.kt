/*
 * Shows a product filter screen for one account group, where the user picks one category and one
 * price range from lists built from a server response, then opens a multi-select product screen.
 * The list of categories and prices is passed on as a category key and a min/max price. On start
 * it reads the group index and the earlier picked positions from the intent, themes the views, and
 * loads categories. The load callback builds both lists and re-applies the saved positions. The
 * index and price fields are written by setCategory and setPrice and read by the done button,
 * which forwards them as extras.
 */
package com.garmerel.boutir.activity.product

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.garmerel.boutir.R
import com.garmerel.boutir.Request
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.product.models.ParentCategory
import com.garmerel.boutir.activity.product.models.ParentPriceRangeFilterModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.getCategories
import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.utils.ColorUtils

import kotlinx.android.synthetic.main.activity_parent_product_filter.*
import kotlinx.android.synthetic.main.list_filter_parent_category.view.*

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

class ParentProductFilterNewActivity : BasicActivity() {
    override fun setLayout(): Int? = R.layout.activity_parent_product_filter

    @Suppress("UNUSED_PARAMETER")
    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    /**
     * Index into categoryViewList of the picked row. It starts from the intent extra and is
     * applied once the rows exist.
     */
    private var catSelectedIndex: Int = 0
    private var isFiltering = false
    /**
     * A row index into priceViewList, not an amount. Position 0 is the one reset goes back to.
     */
    private var priceRange: Int = 0

    /**
     * Each list holds the nameView of every row in server order, so a row's list index equals its
     * position in the response. The model is kept in the view's tag.
     */
    private val priceViewList = arrayListOf<TextView>()
    private val categoryViewList = arrayListOf<TextView>()

    companion object {
        const val REQUEST_SELECT_PARENT_PRODUCT: Int = 1000
        const val EXTRA_PARENT_POSITION = "Parent Position"
        const val EXTRA_CAT_FILTER_POSITION = "EXTRA_CAT_FILTER_POSITION"
        const val EXTRA_PRICE_FILTER_POSITION = "EXTRA_PRICE_FILTER_POSITION"
        const val EXTRA_ISFILTERING = "EXTRA_ISFILTERING"
    }

    @SuppressLint("SetTextI18n")
    private fun initCommon() {
        scroll_view.setBackgroundResource(ColorUtils.shared.getThemeLightBg())
        // The group index defaults to 0. It is used only when it falls inside the account's
        // groups, e.g. with 3 groups an index of 3 is ignored and mGroupName keeps its initial
        // value.
        val parentIndex = intent.getIntExtra(EXTRA_PARENT_POSITION, 0)
        App.me.account?.groups?.let { item ->
            if (parentIndex <= item.size - 1)
                mGroupName = item[parentIndex]
        }
        catSelectedIndex = intent.getIntExtra(EXTRA_CAT_FILTER_POSITION, 0)
        priceRange = intent.getIntExtra(EXTRA_PRICE_FILTER_POSITION, 0)
        isFiltering = intent.getBooleanExtra(EXTRA_ISFILTERING, false)
        // Falls back to the HKD currency name when there is no account or it has no currency.
        val currency = App.me.account?.currency ?: CurrencyType.HKD.currencyName
        priceTitle.text = getString(R.string.TXT_ITEM_Item_price) + " (" + currency + ")"

        if (App.me.isEnterpriseUser()) {
            background.setBackgroundColor(ColorUtils.shared.queryThemeLightColor(this))
            listView.setBackgroundColor(ColorUtils.shared.queryThemeLightColor(this))

            categoryTitle.setBackgroundColor(ColorUtils.shared.queryThemeLightColor(this))
            categoryTitle.setTextColor(ColorUtils.shared.queryThemeHeaderTextColor(this))

            priceTitle.setBackgroundColor(ColorUtils.shared.queryThemeLightColor(this))
            priceTitle.setTextColor(ColorUtils.shared.queryThemeHeaderTextColor(this))
        }
        // Must run after mGroupName is resolved, because the request sends it as the group_name
        // parameter.
        onLoadCategories()
    }

    @SuppressLint("SetTextI18n")
    private fun initEvent() {
        toolbar.leftIconView.setOnClickListener {
            finish()
        }

        toolbar.rightIconView.setOnClickListener {
            // Opens the search screen for the same group under request code 1000.
            startActivityForResult<SearchParentProductActivity>(REQUEST_SELECT_PARENT_PRODUCT,
                    Pair("EXTRA_GROUP_NAME", mGroupName))
        }

        resetButton.setOnClickListener {
            // Resetting moves both selections to row 0. The category key is copied from the first
            // row's tag here, because setCategory does not touch categoryKey.
            priceRange = 0
            setPrice(priceRange)
            if (categoryViewList.isNotEmpty()) {
                //reset
                val firstCat = categoryViewList.first().tag as? ParentCategory
                categoryKey = firstCat?.key ?: ""
                setCategory(0)
            }
        }
        doneButton.setOnClickListener {
            // When not already filtering, the next screen is started for a result so
            // onActivityResult can close this one. Otherwise this screen hands over and finishes
            // at once.
            if (!isFiltering) {
                startActivityForResult<MultiSelectParentProductActivity>(
                        requestCode = Request.REQUEST_SEARCH_PARENT_PRODUCT,
                        params = *arrayOf(
                                "EXTRA_CAT_KEY" to categoryKey,
                                "EXTRA_GROUP_NAME" to mGroupName,
                                "EXTRA_PRICE_MIN" to priceMin,
                                "EXTRA_PRICE_MAX" to priceMax,
                                EXTRA_CAT_FILTER_POSITION to catSelectedIndex,
                                EXTRA_PRICE_FILTER_POSITION to priceRange
                        )
                )
            } else {
                startActivity<MultiSelectParentProductActivity>(
                        "EXTRA_CAT_KEY" to categoryKey,
                        "EXTRA_GROUP_NAME" to mGroupName,
                        "EXTRA_PRICE_MIN" to priceMin,
                        "EXTRA_PRICE_MAX" to priceMax,
                        EXTRA_CAT_FILTER_POSITION to catSelectedIndex,
                        EXTRA_PRICE_FILTER_POSITION to priceRange
                )
                finish()
            }
        }
    }

    /**
     * Clears the check drawable from every category row, then sets it on one. position must be a
     * valid index into categoryViewList.
     */
    private fun setCategory(position: Int) {
        this.catSelectedIndex = position
        categoryViewList.forEach {
            it.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
        categoryViewList[position].setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.as_ic_select, 0)

        // Enterprise users get the check icon tinted with the theme primary colour; SRC_IN keeps
        // the icon's shape.
        if (App.me.isEnterpriseUser()) {
            categoryViewList[position].compoundDrawables.forEach {
                val primary = ColorUtils.shared.queryThemePrimaryColor(this)
                it?.colorFilter = PorterDuffColorFilter(primary, PorterDuff.Mode.SRC_IN)
            }
        }
    }

    /**
     * Marks one price row like setCategory does, then copies that row's min and max into
     * priceMin/priceMax. If the tag is not a price model, the previous bounds stay.
     */
    private fun setPrice(position: Int) {
        priceViewList.forEach {
            it.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
        priceViewList[position].setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.as_ic_select, 0)

        if (App.me.isEnterpriseUser()) {
            priceViewList[position].compoundDrawables.forEach {
                val primary = ColorUtils.shared.queryThemePrimaryColor(this)
                it?.colorFilter = PorterDuffColorFilter(primary, PorterDuff.Mode.SRC_IN)
            }
        }
        (priceViewList[position].tag as? ParentPriceRangeFilterModel)?.let {
            priceMin = it.min
            priceMax = it.max
        }

        this.priceRange = position
    }

    /**
     * Stay -1 until setPrice reads a price model from a row tag.
     */
    private var priceMin: Int = -1
    private var priceMax: Int = -1
    /**
     * Changed only by a category row click or by reset. Restoring catSelectedIndex from the intent
     * moves only the check mark.
     */
    private var categoryKey: String = ""
    private var mGroupName: String = ""

    /**
     * The callback hides the loader and shows any error message, but still builds both lists. A
     * missing result gives empty lists.
     */
    private fun onLoadCategories() {
        showLoading()

        val param = hashMapOf("group_name" to mGroupName)
        DataRepository.shared.getCategories(mGroupName, param) { response ->
            hideLoading()
            response.throwable?.let {
                showMessageDialog(it.message)
            }

            val categories = response.result?.categories
                    ?: emptyList<ParentCategory>()
            onCreateCategoryItemView(categories)

            // Runs on the result before priceRanges is read, so anything it adds to that list is
            // rendered.
            response.result?.addAllPriceItem()

            val priceRanges = response.result?.priceRanges
                    ?: emptyList<ParentPriceRangeFilterModel>()
            onCreatePriceRangeItemView(priceRanges)
        }
    }

    @SuppressLint("InflateParams", "SetTextI18n")
    private fun onCreateCategoryItemView(categories: List<ParentCategory>) {
        if (listView.childCount > 0) listView.removeAllViews()

        if (categories.isNotEmpty()) {
            //categories
            listView.visibility = View.VISIBLE
            categories.forEachIndexed { index, category ->
                val itemView = LayoutInflater.from(this).inflate(R.layout.list_filter_parent_category, listView, false)
                // Label is name, product count and the localized items word, e.g. "Shoes 12
                // Items". A null name gives an empty name part.
                itemView.nameView.text = "${category.name ?: ""} ${category.numOfProducts} ${getString(R.string.TXT_ITEM_Items)}"
                itemView.setOnClickListener {
                    categoryKey = category.key ?: ""
                    setCategory(index)
                }
                // The model is stored on the text view so reset can read the first category's key
                // back.
                itemView.nameView.tag = category
                categoryViewList.add(itemView.nameView)
                listView.addView(itemView)
            }
            // Re-applies the position passed in the intent, or 0, after all rows exist.
            setCategory(catSelectedIndex)
        } else {
            //gone
            listView.visibility = View.GONE
        }
    }

    private fun onCreatePriceRangeItemView(priceRanges: List<ParentPriceRangeFilterModel>) {
        if (priceRangeContainerView.childCount > 0) priceRangeContainerView.removeAllViews()
        // Unlike categories, the price container is never hidden, even when the list is empty.
        priceRanges.forEachIndexed { index, item ->
            val itemView = LayoutInflater.from(this).inflate(R.layout.list_filter_parent_category, priceRangeContainerView, false)
            itemView.nameView.text = item.name
            itemView.setOnClickListener {
                setPrice(index)
            }
            itemView.nameView.tag = item
            priceViewList.add(itemView.nameView)
            priceRangeContainerView.addView(itemView)
        }
        // Restores the passed price position, which also fills priceMin/priceMax from that row.
        setPrice(priceRange)
    }

    @SuppressLint("SetTextI18n")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result from the multi-select screen is passed up. This screen then closes so
        // the caller sees RESULT_OK.
        if (requestCode == Request.REQUEST_SEARCH_PARENT_PRODUCT && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }
}
