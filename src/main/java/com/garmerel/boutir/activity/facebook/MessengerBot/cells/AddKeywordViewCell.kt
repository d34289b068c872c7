/*
 * A row in a keyword-editing list that shows one KeywordItemModel and writes what the user types
 * straight back into the model's keyword. The owner decides whether the row can be removed and
 * whether it is flagged as duplicated, and supplies the onRemove callback. The row does not remove
 * itself.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot.cells

import android.content.Context
import android.view.View

import androidx.core.content.ContextCompat

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.facebook.MessengerBot.viewModels.KeywordItemModel
import com.garmerel.boutir.utils.SimpleTextChangedListener
import com.garmerel.boutir.utils.setOnShakeProofClickListener

import kotlinx.android.synthetic.main.cell_add_keyword_view_cell.*

class AddKeywordViewCell(data: KeywordItemModel) : SimpleCell<KeywordItemModel>(data) {
  override fun getLayoutRes() = R.layout.cell_add_keyword_view_cell

  // Set by whoever builds the list. While it is null, taps on the remove button do nothing.
  var onRemove: (() -> Unit)? = null

  override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
    // The text is set before this bind's listener is attached, so filling in the stored keyword
    // does not reach the new listener.
    holder.inputTextView.setText(item.keyword)
    holder.inputTextView.addTextChangedListener(object : SimpleTextChangedListener() {
      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // A null CharSequence is skipped, and the keyword keeps its previous value.
        if (s != null) {
          item.keyword = s.toString()
        }
      }
    })
    holder.removeButton.visibility = if (item.canRemove) View.VISIBLE else View.GONE
    holder.removeButton.setOnShakeProofClickListener {
      onRemove?.invoke()
    }

    // The red-filled background marks a keyword the model has flagged as duplicated. Any other
    // keyword gets the grey outline.
    if (item.isDuplicated) {
      holder.inputTextView.background = ContextCompat.getDrawable(context, R.drawable.bolder_round_red_fill)
    } else {
      holder.inputTextView.background = ContextCompat.getDrawable(context, R.drawable.bolder_round_grey)
    }
  }
}
