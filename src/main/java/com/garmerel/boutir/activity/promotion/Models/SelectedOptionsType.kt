package com.garmerel.boutir.activity.promotion.Models

import com.garmerel.boutir.model.ItemOption

/**
 * One option of a product and whether it is picked, as ProductOptionModel.optionStatus keeps it
 * and the product option screen sends it back.
 */
typealias SelectedOptionsType = Pair<ItemOption, Boolean>
