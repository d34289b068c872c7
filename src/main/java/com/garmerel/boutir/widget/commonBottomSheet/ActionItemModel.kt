/*
 * Holds the data for one row of an action bottom sheet: its label, optional icon, text color,
 * selection and alignment settings, plus an untyped payload in obj. The companion builds a fixed
 * five-row list for acting on several selected products at once. The first three labels are passed
 * through inject with the selected count, and the last two are plain strings.
 */
package com.garmerel.boutir.widget.commonBottomSheet

import android.content.Context
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.inject

/**
 * As a data class, equals, hashCode, copy and toString cover only these constructor properties.
 */
data class ActionItemModel(
    var name: String,
    var iconName: Any ? = null,
    var textColor: Int = -1,
    var isSelected: Boolean = false,
    var isNetwork: Boolean = false,
    var isUseDefaultSelectColor: Boolean = false,
    var textAlignment: Int = 0
){
    /**
     * Declared in the body, so it is left out of equals, hashCode and copy.
     */
    var obj: Any? = null
    var selectedTextColor: Int = -1

    companion object {
        /**
         * Returns a new list on each call, with rows in a fixed order. selectCount is turned into
         * text for the "count" key, so zero or a negative value is passed on unchanged.
         */
        fun createCateActionItems(context: Context, selectCount: Int): List<ActionItemModel>{
            val items: ArrayList<ActionItemModel> = ArrayList()
            items.add(
                ActionItemModel(
                    context.getString(R.string.TXT_Mutiple_Category_Change_Product_Action_Publish_Title).inject(
                        hashMapOf(
                        "count" to selectCount.toString()
                    )
                    ),
                    textColor = R.color.COLOR_Main_Blue_Text)
            )
            items.add(
                ActionItemModel(
                    context.getString(R.string.TXT_Mutiple_Category_Change_Product_Action_UnPublish_Title).inject(
                    hashMapOf(
                        "count" to selectCount.toString()
                    )
                    ),
                    textColor = R.color.COLOR_Main_Blue_Text)
            )
            // This is the only row with an icon and the red text color.
            items.add(
                ActionItemModel(
                    context.getString(R.string.TXT_Mutiple_Category_Change_Product_Action_Delete_Title).inject(
                        hashMapOf(
                            "count" to selectCount.toString()
                        )
                    ),
                    iconName = R.drawable.as_btn_delete,
                    textColor = R.color.COLOR_Action_Red)
            )
            // No inject call here, so this label carries no count.
            items.add(
                ActionItemModel(
                context.getString(R.string.TXT_Mutiple_Category_Change_Product_Action_Add_To_Other_Cate_Title),
                textColor = R.color.COLOR_Main_Blue_Text)
            )
            items.add(
                ActionItemModel(
                    context.getString(R.string.TXT_Mutiple_Category_Change_Product_Action_Remove_Form_Title),
                    textColor = R.color.COLOR_Main_Blue_Text)
            )
            return items
        }

    }

}
