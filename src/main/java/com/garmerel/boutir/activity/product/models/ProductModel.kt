/*
 * Holds one product that Gson fills from snake_case JSON keys, and derives display values from
 * those fields. Most price helpers read only the first entry of itemOptions: discountPrice chooses
 * among option, member and tier prices, and the share, original-price and default-id helpers read
 * that same entry. Call onAnalysisData on each fetched list to set the first option's isDiscount
 * flag. Option types are grouped from dimension_values only when there is a single "-default"
 * option, and the category tree is built from the children of categoryTreeNode.
 */
package com.garmerel.boutir.activity.product.models

import com.google.gson.annotations.SerializedName
import com.garmerel.boutir.activity.product.category.models.CategoryModel
import com.garmerel.boutir.activity.product.category.models.CategoryTreeModel
import com.garmerel.boutir.activity.product.category.models.CategoryTreeModelHelper
import com.garmerel.boutir.manager.pinStr
import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.model.ItemOption
import com.garmerel.boutir.model.ItemOptionType
import com.garmerel.boutir.model.ProductOption
import com.garmerel.boutir.utils.getFormattedPrice
import java.io.Serializable

data class ProductModel(

    var status: String = "",
    @SerializedName("item_id")
    var itemId: String = "",
    @SerializedName("item_title")
    var itemTitle: String = "",
    @SerializedName("item_description")
    var itemDescription: String? = null,
    var category: String? = null,
    @SerializedName("item_currency")
    var itemCurrency: String = CurrencyType.HKD.currencyName,
    @SerializedName("item_url")
    var itemUrl: String = "",
    @SerializedName("item_share_text")
    var itemShareText: String? = null,
    var youtubeUrl: String? = null,
    var youtubeThumb: String? = null,
    var youtubeIdx: String? = null,
    var numSold: String = "0",
    @SerializedName("meta_keywords")
    var metaKeywords: String? = null,
    @SerializedName("item_options")
    var itemOptions: MutableList<ItemOption> = mutableListOf(),
    @SerializedName("item_photos")
    var itemPhotos: List<String> = mutableListOf(),
    var cats: List<String> = mutableListOf(),
    @SerializedName("is_added")
    var isAdded: Boolean = false,
    var fab1: String? = null,
    var fab2: String? = null,
    var fab3: String? = null,
    var fab4: String? = null,
    var fab5: String? = null,
    @SerializedName("item_option_summary")
    var optionTypeList: MutableList<ItemOptionType> = mutableListOf(),
    var optionList: MutableList<ProductOption> = mutableListOf(),
    var totalStock: String = "-1",
    var rank: String = "",
    var numReviews: String = "0",
    var totalRating: String = "0",
    @SerializedName("selected_item_option")
    var selectedItemOption: ItemOption? = null,
    @SerializedName("item_option")
    var itemOption: Map<String, String>? = null,
    @SerializedName("category_ids")
    var categoryAddedIds: List<String> = listOf(),
    @SerializedName("category_ids_tree")
    var categoryTreeNode: CategoryModel? = null,

    ) : Serializable {

    companion object {
        /**
         * Only each product's first option is flagged, as discounted when its original price
         * differs from its current price; products with no options are left as they are.
         */
        fun onAnalysisData(products: List<ProductModel>) {
            products.forEach {
                if (it.itemOptions.isNotEmpty()) {
                    it.itemOptions[0].apply {
                        isDiscount = option_original_price != option_price
                    }
                }
            }
        }
    }

    //編輯商品 是否上架
    val isPublished: Boolean get() = status == "1"

    //編輯商品 分類 tree
    val categoryTrees: List<CategoryTreeModel>
        get() {
            // Stays empty when categoryTreeNode or its children are null; otherwise the children
            // go to the shared helper with the flag set to true.
            var temp: List<CategoryTreeModel> = emptyList()
            categoryTreeNode?.let {
                it.children?.let {
                    temp = CategoryTreeModelHelper.shared.createTrees(it, true)
                }
            }
            return temp
        }

    /** 商品 fabs **/
    fun getFabs(): ArrayList<String> {
        // Keeps the fab1 to fab5 order and skips null or empty ones, so a product with only fab2
        // and fab4 set yields a list of two.
        val fabs = arrayListOf<String>()
        if (fab1?.isNotEmpty() == true)
            fabs.add(fab1.orEmpty())
        if (fab2?.isNotEmpty() == true)
            fabs.add(fab2.orEmpty())
        if (fab3?.isNotEmpty() == true)
            fabs.add(fab3.orEmpty())
        if (fab4?.isNotEmpty() == true)
            fabs.add(fab4.orEmpty())
        if (fab5?.isNotEmpty() == true)
            fabs.add(fab5.orEmpty())
        return fabs
    }

    /** 選項 Type：只在唯一選項為 default 版本時，由 dimension_values 整理出來。([大,中,細],[白,灰,黑]) **/

    fun getProductOptionTypeList(): List<ItemOptionType> {
        val hashMaps =
            HashMap<String, ItemOptionType>() // hashmap ："optionName":[value0,value1,value2..]
        // Runs only when optionList has exactly one option whose id is itemId plus "-default",
        // e.g. id "42-default" for itemId "42"; otherwise the result is an empty list.
        if (optionList.size == 1 && optionList[0].id == "$itemId-default") {
            this.optionList.forEach {
                it.dimension_values.forEach {
                    // The first element of each dimension entry is the type name and the second is
                    // its value; shorter entries are skipped and a repeated value is added only
                    // once.
                    if (it.size > 1) {
                        if (hashMaps.keys.contains(it[0])) {
                            if (hashMaps[it[0]]?.optionList?.contains(it[1]) == false)
                                hashMaps[it[0]]?.optionList?.add(it[1])
                        } else
                            hashMaps[it[0]] =
                                ItemOptionType(name = it[0], optionList = mutableListOf(it[1]))
                    }
                }
            }
        }
        val productList = mutableListOf<ItemOptionType>()
        // Values come out in HashMap order, so the types may not follow the order they were first
        // seen in.
        hashMaps.forEach { (_, values) ->
            productList.add(values)
        }
        return productList
    }

    fun getDisplayItemPrice(): String {
        return getFormattedPrice(price = discountPrice)
    }

    val discountPrice: Double
        get() {
            // A tier price overrides the member price, which overrides option_price; e.g. option
            // 100, member 90 and tiers [85, 80] give 80.
            var price: Double? = itemOptions.firstOrNull()?.option_price
            val itemOption = itemOptions.firstOrNull()

            if (itemOption != null && itemOption.has_member_price) {
                price = itemOption.member_price
            }

            if (itemOption != null && itemOption.hasTierPrice) {
                // The lowest tier price is used; if hasTierPrice is set but the tier list is null
                // or empty, price becomes null and the getter returns 0.0.
                itemOption.memberTierPrices?.sortedBy { it.price }?.firstOrNull()?.price.let {
                    price = it
                }
            }

            return price ?: 0.0
        }

    fun getItemOriginalPrice(): Double {
        if (itemOptions.isEmpty())
            return 0.0
        return itemOptions.first().option_original_price
    }

    fun getItemSharePrice(): String {
        if (itemOptions.isEmpty())
            // With no options this literal is returned without going through getFormattedPrice.
            return "0.0"
        return getFormattedPrice(itemOptions.first().option_price)
    }

    fun getReviewCount(): Int {
        // A non-numeric numReviews counts as 0.
        return numReviews.toIntOrNull() ?: 0
    }

    fun isAddedForCategory(category: CategoryModel): Boolean {
        return categoryAddedIds.any { it == category.id }
    }

    val isPin: Boolean
        get() {
            // Compares strings lexicographically, not numerically, so "10" sorts before "9".
            return rank >= pinStr
        }

    fun getItemDefaultOptionId(): String {
        return itemOptions.firstOrNull()?.id ?: ""
    }

    fun isDefaultItemOption(): Boolean {
        // Matches "-default" anywhere in the id; with no options the id is "" and the result is
        // false.
        return getItemDefaultOptionId().contains("-default")
    }
}
