/*
 * Serializable category record that nests through children; Gson maps the snake_case keys
 * unpublished_count, is_visible and published_count, and every field has a default.
 */
package com.garmerel.boutir.activity.product.category.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class CategoryModel(
    @SerializedName("unpublished_count") var unpublishedCount: Int = 0,
    var name: String = "",
    var id: String = "",
    @SerializedName("is_visible") var isVisible: Boolean = true,
    @SerializedName("published_count") var publishedCount: Int = 0,
    var children: MutableList<CategoryModel> = mutableListOf(),
    var isSelected: Boolean = false
): Serializable
