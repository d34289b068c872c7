/*
 * Renders one StepModel as a checklist row: the name fills the text view, and the status image
 * shows only when the step's status is done. setHidden gets true for every other status.
 */
package com.garmerel.boutir.activity.google.cells

import android.content.Context

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.google.models.StepModel
import com.garmerel.boutir.activity.google.models.StepStatusType
import com.garmerel.boutir.utils.setHidden

import kotlinx.android.synthetic.main.cell_check_task.*

class CheckListStepCell(data: StepModel) : SimpleCell<StepModel>(data) {

    override fun getLayoutRes(): Int {
        return R.layout.cell_check_task
    }

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        val stepModel = item

        holder.taskNameView.text = stepModel.name
        holder.statusImageView.setHidden(stepModel.status != StepStatusType.done)
    }
}
