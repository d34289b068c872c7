/*
 * Cell click handler for the tips list that opens the clicked tip's URL in a browser and keeps no
 * state.
 */
package com.garmerel.boutir.activity.store

import com.jaychang.srv.SimpleCell
import com.garmerel.boutir.model.Tip
import com.garmerel.boutir.utils.OpenUrlUtils

internal object HomePageFragmentTipClickListener : SimpleCell.OnCellClickListener<Tip> {

    override fun onCellClicked(itemModel: Tip) {
        OpenUrlUtils.shared.openBrowser(itemModel.url)
    }
}
