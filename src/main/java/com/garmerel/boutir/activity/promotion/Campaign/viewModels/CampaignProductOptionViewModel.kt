/*
 * Builds a single-section list for a product option picker and publishes it, with the per-option
 * selection state, through Rx subjects. The section holds a header row, a product row carrying the
 * select-all button, and one row per option. Toggling one option flips that cell in place and
 * re-emits only optionStatusSubject. Select-all re-emits both subjects. Any user action sets
 * isNeedToSave, and bindData runs in init so the subjects hold values before anyone subscribes.
 */
package com.garmerel.boutir.activity.promotion.Campaign.viewModels

import android.content.Context
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.promotion.Models.ProductOptionCellModel
import com.garmerel.boutir.activity.promotion.Models.ProductOptionModel
import com.garmerel.boutir.model.ItemOption
import com.garmerel.boutir.model.SectionModel
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject

class CampaignProductOptionViewModel(
    val context: Context,
    val product: ProductOptionModel
): BaseViewModel() {
    val dataSource = BehaviorSubject.createDefault(listOf<SectionModel<Unit, ProductOptionCellModel>>())

    val changeItemStatusSubject = PublishSubject.create<Int>()
    val changeSelectAllSubject = PublishSubject.create<Unit>()
    val optionStatusSubject = BehaviorSubject.createDefault<List<Pair<ItemOption, Boolean>>>(listOf())
    var isNeedToSave = BehaviorSubject.createDefault(false)

    init {
        bindData()
    }

    fun bindData() {
        val headerCell = ProductOptionCellModel(
            type = ProductOptionCellModel.CellType.header,
            title = context.getString(R.string.TXT_ITEM_Item_title)
        )

        val productCell = ProductOptionCellModel(
            type = ProductOptionCellModel.CellType.itemInfo,
            title = product.name,
            imageUrl = product.imageUrl,
            btnTitle = context.getString(R.string.TXT_APP_Select_All)
        )

        // optionNames and optionStatus are paired by index, so optionStatus needs at least as many
        // entries as optionNames or the lookup throws.
        val optionCells = product.optionNames.mapIndexed { index, optionName ->
            val optionStatus = product.optionStatus[index]
            ProductOptionCellModel(
                type = ProductOptionCellModel.CellType.option,
                title = optionName,
                optionId = optionStatus.first.id,
                isSelected = optionStatus.second
            )
        }
        val dataSource = listOf(
            SectionModel(
                Unit,
                (listOf(headerCell, productCell) + optionCells).toMutableList()
            )
        )

        this.dataSource.onNext(dataSource)
        optionStatusSubject.onNext(product.optionStatus)
    }

    fun onChangeItemStatus(itemIndex: Int) {
        // This is set before the type check, so tapping the header or product row also marks the
        // screen as needing a save.
        isNeedToSave.onNext(true)

        // itemIndex counts the header and product rows, so option k sits at index k + 2.
        val item = dataSource.value!![0].items[itemIndex]
        if (item.type != ProductOptionCellModel.CellType.option) return
        item.isSelected = !item.isSelected

        val current = optionStatusSubject.value!!

        // 更新状态
        val status = current.map {
            // Entries are matched by option id, so every entry sharing that id takes the new
            // value.
            if (it.first.id == item.optionId) {
                return@map Pair(it.first, item.isSelected)
            } else {
                return@map it
            }
        }
        optionStatusSubject.onNext(status)
    }

    fun onSelectAllItem() {
        isNeedToSave.onNext(true)

        // 更新状态
        val statusList = optionStatusSubject.value!!.map { Pair(it.first, true) }
        optionStatusSubject.onNext(statusList)


        // This local shadows the property, which is why the emit below needs this.
        var dataSource = dataSource.value!!
        dataSource[0].items = dataSource[0].items.map {
            if (it.type === ProductOptionCellModel.CellType.option) {
                return@map ProductOptionCellModel.copy(it, isSelected = true)
            }
            return@map it
        }
        this.dataSource.onNext(dataSource)
    }
}
