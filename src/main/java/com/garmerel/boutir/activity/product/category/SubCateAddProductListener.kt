/*
 * Callbacks through which SubCateAddProductListFragment hands item taps, filter and select-all
 * clicks, and page requests to its host.
 */
package com.garmerel.boutir.activity.product.category

import com.garmerel.boutir.activity.product.category.models.SubCateProductModel

interface SubCateAddProductListener {
    fun didSelectedItem(item: SubCateProductModel)

    fun onFiterAction()
    fun onSelectedAll(isCheck: Boolean)
    fun onLoadDataArray(offset: Int)
}
