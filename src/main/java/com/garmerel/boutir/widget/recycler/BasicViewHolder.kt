/*
 * Common ViewHolder base type that the cells create and bind.
 */
package com.garmerel.boutir.widget.recycler

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class BasicViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
