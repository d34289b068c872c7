/*
 * Member summary card that inflates its layout into itself. It exposes the total-member title and
 * count, the reminder subtitle, the new-member count with its label, and the customers button.
 * Callers set the texts and click handling themselves, and the card keeps no state.
 */
package com.garmerel.boutir.activity.store.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import com.garmerel.boutir.R
import com.garmerel.boutir.widget.theme.ThemeLinearLayout
import com.garmerel.boutir.widget.theme.ThemeTextView

class StoreMemberCardViewWidget(
    context: Context,
    attrs: AttributeSet?,
    defStyle: Int
) : ThemeLinearLayout(context, attrs, defStyle) {
    /**
     * Both secondary constructors delegate to the primary one, supplying null attributes and a
     * zero default style.
     */
    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    init {
        LayoutInflater.from(context).inflate(R.layout.widget_member_card_view, this, true)
    }

    /**
     * These getters look up their view with findViewById on every access.
     */
    val titleTextView get() = findViewById<TextView>(R.id.storeTotalMembersTitleTextView)
    val subTitleView get() = findViewById<TextView>(R.id.tv_member_reminder)
    val titleCountTextView get() = findViewById<TextView>(R.id.storeTotalMembersTextView)
    val countTextView get() = findViewById<TextView>(R.id.storeNewMembersTextView)
    val countTitleView get() = findViewById<TextView>(R.id.tv_new_members)
    val viewButton get() = findViewById<ThemeTextView>(R.id.storeCustomersButton)
}
