/*
 * Edit text that publishes the typed search key through LiveData, but only after typing pauses.
 * The text-change stream is subscribed as soon as the view is built. The resulting observer is
 * kept in a public field so the owner can dispose it.
 */
package com.garmerel.boutir.widget

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import androidx.appcompat.widget.AppCompatEditText
import androidx.lifecycle.MutableLiveData
import com.jakewharton.rxbinding4.widget.TextViewTextChangeEvent
import com.jakewharton.rxbinding4.widget.textChangeEvents
import com.garmerel.boutir.utils.AppUtils
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.observers.DisposableObserver
import java.util.concurrent.TimeUnit

class AutoSearchView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyle) {
    /** Data **/
    val searchKeyLiveData: MutableLiveData<String> by lazy { MutableLiveData() }

    /** Disposable **/
    val bindTextChangeEvents: DisposableObserver<TextViewTextChangeEvent>

    /** Init **/
    init {
        // skipInitialValue drops the event emitted on subscription. debounce then emits only after
        // 800 ms without changes: typing "a", "ab" and "abc" quickly, then pausing, yields one
        // "abc". Results are observed on the main thread.
        bindTextChangeEvents = this.textChangeEvents().skipInitialValue()
                .debounce(800, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(searchTextWatcher())
    }

    /**
     * Errors and completion are only logged in debug builds, and either one ends the subscription.
     */
    private fun searchTextWatcher(): DisposableObserver<TextViewTextChangeEvent> {
        return object : DisposableObserver<TextViewTextChangeEvent>() {
            override fun onNext(t: TextViewTextChangeEvent?) {
                // postValue is used, so observers receive the key asynchronously on the main
                // thread. Repeated identical keys are still posted.
                t?.text?.toString()?.let { searchKeyLiveData.postValue(it) }
            }

            override fun onError(e: Throwable?) {
                if (AppUtils.shared.isDebug())
                    Log.i(this.javaClass.simpleName, "搜索異常 -> $e")
            }

            override fun onComplete() {
                if (AppUtils.shared.isDebug())
                    Log.i(this.javaClass.simpleName, "TextViewTextChangeEvent -> 搜索完成")
            }
        }
    }
}
