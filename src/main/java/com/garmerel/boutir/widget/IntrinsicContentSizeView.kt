/*
 * Inflates a layout with a suffix label set to a fixed text and a hidden label. addChangeEvent
 * mirrors a caller-supplied EditText into that hidden label. The returned Disposable is the only
 * handle on that subscription, so the caller owns its lifetime.
 */
package com.garmerel.boutir.widget

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.widget.EditText
import com.jakewharton.rxbinding4.widget.textChanges
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.widget.theme.ThemeLinearLayout
import com.garmerel.boutir.widget.theme.ThemeTextView
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.kotlin.subscribeBy

class IntrinsicContentSizeView @JvmOverloads constructor(
    context: Context, set: AttributeSet?, defStyleAttr: Int = 0
) : ThemeLinearLayout(context, set, defStyleAttr) {

    init {
        LayoutInflater.from(context)
            .inflate(R.layout.widget_intrinsic_content_size_view, this, true)

        // This works inside init because maskLinkView is a getter that looks up the view just
        // inflated above.
        maskLinkView.text = ".storefront.example"
    }

    /**
     * Each access repeats the findViewById lookup, since no reference is cached.
     */
    val maskLinkView: ThemeTextView
        get() = findViewById(R.id.hintLabel)

    val hiddenInputView: ThemeTextView
        get() = findViewById(R.id.hiddenLabel)

    /**
     * textChanges emits the current text on subscribe, so the hidden label is synced at once.
     * Errors are logged only in debug builds and are otherwise dropped.
     */
    fun addChangeEvent(inputView: EditText): Disposable {
        return inputView.textChanges()
            .map { it.toString() }
            .subscribeBy(onError = {
                if (AppUtils.shared.isDebug()) Log.i(
                    IntrinsicContentSizeView::class.java.simpleName, "change error -> $it"
                )
            }, onNext = {
                hiddenInputView.text = it
            })
    }
}
