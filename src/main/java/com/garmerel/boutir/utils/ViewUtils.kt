/*
 * Extension helpers for View that toggle GONE/VISIBLE, recolor a GradientDrawable stroke, and pass
 * clicks through an RxJava throttleFirst stream.
 */
package com.garmerel.boutir.utils

import android.graphics.drawable.GradientDrawable
import android.view.View
import com.garmerel.boutir.R
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableOnSubscribe
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.TimeUnit

/**
 * Reads true only for GONE, so an INVISIBLE view counts as not hidden, and setting false always
 * forces VISIBLE.
 */
var View.isHidden: Boolean
    get() = this.visibility == View.GONE
    set(value) {
        this.visibility = if (value) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }

/**
 * Does nothing unless the background is a GradientDrawable; the stroke width is 1 pixel.
 */
fun View.setBackgroundStrokeColor(colorId: Int = R.color.COLOR_Theme_Green) {
    (this.background as? GradientDrawable)?.setStroke(1, ColorUtils.shared.getColor(context, colorId))
}

// Click listener that ignores further clicks within windowDuration of the first one
fun View.setOnShakeProofClickListener(
        windowDuration: Long = 1000,
        unit: TimeUnit = TimeUnit.MILLISECONDS,
        listener: (View) -> Unit
): Disposable {

    // Replaces any existing click listener, and disposing the returned Disposable stops delivery
    // because the isDisposed check then drops clicks.
    return Observable.create(ObservableOnSubscribe<View> { emitter ->
        setOnClickListener { view -> if (!emitter.isDisposed) emitter.onNext(view) }
    })
            .throttleFirst(windowDuration, unit)
            .subscribe { listener(it) }
}
