/*
 * Builds an hour-and-minute entry form and publishes the combined time through timeSubject. The
 * constructor inflates the layout, applies the title and placeholder attributes, starts the text
 * observers, limits the fields to 0–23 and 0–59, then emits the placeholder. After that, every
 * debounced edit in either field is read together with the other field's current text and pushed
 * as "hour:mins". The subscriptions are held in one CompositeDisposable that is cleared when the
 * view detaches.
 */
package com.garmerel.boutir.widget

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import com.jakewharton.rxbinding4.widget.textChanges
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.InputFilterMinMax
import com.garmerel.boutir.widget.theme.ThemeTextView
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.addTo
import io.reactivex.rxjava3.subjects.BehaviorSubject
import kotlinx.android.synthetic.main.widget_form_time.view.*
import java.util.concurrent.TimeUnit

class FormTimeView : ConstraintLayout {

    /**
     * Emitted values are not zero-padded: hour "09" and minutes "5" give "9:5", because toInt
     * drops leading zeros.
     */
    var timeSubject: BehaviorSubject<String> = BehaviorSubject.createDefault("00:00")

    private val disposables by lazy { CompositeDisposable() }

    private fun observeTimeInput() {
        // skip(1) drops the current text that textChanges emits on subscribe. observeOn brings the
        // debounced events back to the main thread before minsView is read.
        hourView
            .textChanges()
            .skip(1)
            .debounce(10, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .map { it.toString() }
            .subscribe {
                // An empty field counts as 0, so clearing the hour while the minutes show 30 emits
                // "0:30".
                val hour = if (it.isNotEmpty()) it.toInt() else 0
                val mins = if (minsView.text.isNotEmpty()) minsView.text.toString().toInt() else 0
                timeSubject.onNext("$hour:$mins")
            }
            .addTo(disposables)

        minsView
            .textChanges()
            .skip(1)
            .debounce(10, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .map { it.toString() }
            .subscribe {
                val mins = if (it.isNotEmpty()) it.toInt() else 0
                val hour =
                    if (hourView.text.toString().isNotEmpty()) hourView.text.toString().toInt() else 0
                timeSubject.onNext("$hour:$mins")
            }.addTo(disposables)
    }

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        inflate(context, R.layout.widget_form_time, this)
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.FormTimeView)
        val title = attributes.getString(R.styleable.FormTimeView_title)
        // If the attribute is absent, "00:00" is used both as the hint and as the first emitted
        // value.
        val hintText = attributes.getString(R.styleable.FormTimeView_placeholder) ?: "00:00"
        title?.also {
            setTitle(it)
        }

        setPlaceholder(hintText)

        observeTimeInput()

        hourView.filters = arrayOf(InputFilterMinMax(0, 23))
        minsView.filters = arrayOf(InputFilterMinMax(0, 59))
        // The placeholder is emitted exactly as given, so subscribers see it in its own format
        // until the first edit.
        timeSubject.onNext(hintText)
    }

    fun setTitle(title: String?) {
        title?.also {
            findViewById<ThemeTextView>(R.id.titleView).text = it
        }
    }

    /**
     * Only input with exactly one colon is applied, so "12:30" fills both fields while "1230" or
     * "1:2:3" changes nothing. setText then fires the observers, which update timeSubject after
     * the debounce.
     */
    fun setValue(formattedTime: String) {
        val hourAndMin = formattedTime.split(":")
        if (hourAndMin.size == 2) {
            hourView.setText(hourAndMin.first())
            minsView.setText(hourAndMin.last())
        }
    }

    fun setPlaceholder(formattedTime: String) {
        val hourAndMin = formattedTime.split(":")
        if (hourAndMin.size == 2) {
            hourView.hint = hourAndMin.first()
            minsView.hint = hourAndMin.last()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        disposables.clear()
    }
}
