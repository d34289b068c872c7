/*
 * Feeds a drop-down list whose contents addFilterItem replaces wholesale. Its Filter does no
 * matching of its own: every constraint returns a copy of the current items. publishResults then
 * refreshes the list when there are items or invalidates it when there are none. A picked row
 * turns back into text through its title.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.widgets

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

/**
 * Drop-down list of SearchTextField: one row per item, showing its title. The items are chosen by
 * SearchTextField itself, so the filter keeps whatever was last handed over.
 */
class SearchViewAutocompleteAdapter(private val context: Context) : BaseAdapter(), Filterable {

    private val items = ArrayList<SearchTextFieldItem>()

    /**
     * Replaces rather than appends. No notify call is made here, so the change shows only when the
     * filter next publishes.
     */
    fun addFilterItem(results: List<SearchTextFieldItem>) {
        items.clear()
        items.addAll(results)
    }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): SearchTextFieldItem = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * convertView is reused when given, so a recycled row only has its text reset on the platform
     * one-line dropdown layout.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: LayoutInflater.from(context)
            .inflate(android.R.layout.simple_dropdown_item_1line, parent, false)
        view.findViewById<TextView>(android.R.id.text1).text = items[position].title
        return view
    }

    override fun getFilter(): Filter = object : Filter() {
        // performFiltering runs on a worker thread and ignores the constraint. It hands back a
        // copy of the items as they stand at that moment.
        override fun performFiltering(constraint: CharSequence?): FilterResults = FilterResults().apply {
            values = ArrayList(items)
            count = items.size
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            if (results != null && results.count > 0) notifyDataSetChanged() else notifyDataSetInvalidated()
        }

        // Any value that is not an item becomes empty text.
        override fun convertResultToString(resultValue: Any?): CharSequence =
            (resultValue as? SearchTextFieldItem)?.title ?: ""
    }
}
