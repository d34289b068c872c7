/*
 * Provides a search box with an autocomplete drop-down and a loading spinner. A non-empty keyword
 * goes to SearchRunnable, which calls userStoppedTypingHandler on the main thread once typing
 * pauses for 800 ms. The caller then hands results to filterItems or filterStrings. The
 * filterDataSource setter then calls filter, which puts every supplied item, unmatched against the
 * keyword, into the adapter and opens the drop-down. Picking an entry passes it to
 * itemSelectionHandler and empties the field.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.widgets

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.SimpleTextChangedListener
import com.garmerel.boutir.utils.replaceBlank
import com.garmerel.boutir.utils.setCursorColor

class SearchTextField @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    val inputTextField: AppCompatAutoCompleteTextView

    var itemSelectionHandler: ((SearchTextFieldItem) -> Unit)? = null

    var userStoppedTypingHandler: ((String) -> Unit)? = null

    /**
     * Created on the first non-empty keyword, and it keeps the userStoppedTypingHandler value from
     * that moment. Assigning the handler after that point does not reach the runnable.
     */
    private val searchRunnable: SearchRunnable by lazy {
        SearchRunnable(userStoppedTypingHandler)
    }


    private var filteredResults = ArrayList<SearchTextFieldItem>()
    private var filterDataSource: List<SearchTextFieldItem> = ArrayList<SearchTextFieldItem>()
        set(value) {
            field = value

            filter()
        }

    private val adapter: SearchViewAutocompleteAdapter by lazy {
        SearchViewAutocompleteAdapter(context)
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.view_autocomplete_search, this, true)

        this.stopLoadingIndicator()

        findViewById<AppCompatAutoCompleteTextView>(R.id.searchView).run {
            setCursorColor(ColorUtils.shared.getThemePrimaryColorIds())
            setAdapter(this@SearchTextField.adapter)
            // The width is in raw pixels, not dp: on a 1080-pixel-wide screen the drop-down is
            // 1050 pixels wide.
            dropDownWidth = this@SearchTextField.getContext().resources.displayMetrics.widthPixels - 30
            setOnItemClickListener { parent, view, position, id ->
                itemSelectionHandler?.let {
                    it(filteredResults[position])
                }
                // Clearing the text fires afterTextChanged with an empty keyword. That calls
                // filter, which clears the results again and returns before showing the drop-down.
                setText("")
                clearResult()
            }
            addTextChangedListener(object : SimpleTextChangedListener() {
                override fun afterTextChanged(s: Editable?) {
                    super.afterTextChanged(s)
                    val keyword = (s?.toString() ?: "").replaceBlank()

                    // An empty keyword skips the debounce and clears the results at once. A
                    // keyword still pending from earlier typing is not cancelled, so it still
                    // fires later.
                    if (keyword.isEmpty()) {
                        filter()
                    } else {
                        searchRunnable.pushKeyWord(keyword)
                    }
                }
            })
        }

        inputTextField = findViewById(R.id.searchView)
    }

    fun showLoadingIndicator() {
        findViewById<ProgressBar>(R.id.indicatorView).run {
            visibility = View.VISIBLE
        }
    }

    fun stopLoadingIndicator() {
        findViewById<ProgressBar>(R.id.indicatorView).run {
            visibility = View.GONE
        }
    }

    fun filterItems(items: List<SearchTextFieldItem>) {
        filterDataSource = items
    }

    fun filterStrings(strings: List<String>) {
        filterItems(strings.map { SearchTextFieldItem(it) })
    }

    private fun filter() {
        // Clearing first makes each call replace the results instead of adding to them: two
        // filterItems calls with three items each leave three entries, not six.
        clearResult()

        findViewById<AppCompatAutoCompleteTextView>(R.id.searchView).run {
            val input = text ?: return
            if (input.isEmpty()) return

            filteredResults.addAll(filterDataSource)
            this@SearchTextField.adapter.addFilterItem(filteredResults)

            showDropDown()

            this@SearchTextField.adapter.notifyDataSetChanged()
        }
    }

    private fun clearResult() {
        filteredResults.clear()

        findViewById<AppCompatAutoCompleteTextView>(R.id.searchView).run {
            clearListSelection()
        }
    }

    class SearchRunnable (
        private val userStoppedTypingHandler: ((String) -> Unit)? = null
    ) : Runnable {
        private var keyword: String = ""
        val handler: Handler = Handler(Looper.getMainLooper())

        fun pushKeyWord(keyword: String) {
            this.keyword = keyword
            // Removing the pending post before posting again restarts the 800 ms wait. For
            // example, a keyword at 0 ms and another at 300 ms cancel the first post, so the
            // handler runs once, at 1100 ms, with the later keyword.
            handler.removeCallbacks(this)
            handler.postDelayed(this, 800)
        }

        override fun run() {
            userStoppedTypingHandler?.let {
                it(keyword)
            }
        }
    }
}
