/*
 * One summary row: title, content and a bold flag with no default.
 */
package com.garmerel.boutir.activity.promotion.Models

import java.io.Serializable

data class CommonSummaryCellModel(
   var title: String = "", val content: String = "", var isBold: Boolean
): Serializable
