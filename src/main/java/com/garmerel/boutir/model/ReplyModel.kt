/*
 * Serializable reply comment whose JSON id becomes commentId. It also carries an isExpand flag and
 * shows mtime as a date-only string.
 */
package com.garmerel.boutir.model

import com.google.gson.annotations.SerializedName
import com.garmerel.boutir.utils.FormatUtils
import com.garmerel.boutir.utils.toDate

import java.io.Serializable

data class ReplyModel(
    var comment: String,
    var mtime: Long,
    @SerializedName("id")
    var commentId: String,
    var isExpand: Boolean
): Serializable  {

    fun getFormatterCreateDate() = FormatUtils.formattedDateStringDateOnly(mtime.toDate)
}
