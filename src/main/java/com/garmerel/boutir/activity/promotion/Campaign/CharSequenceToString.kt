package com.garmerel.boutir.activity.promotion.Campaign

/** Function of generating string with char sequence. */
internal object CharSequenceToString : (CharSequence) -> String {
    /**
     * The result is an immutable String, so later edits to a mutable sequence don't change it.
     */
    override fun invoke(charSequence: CharSequence) = charSequence.toString()
}
