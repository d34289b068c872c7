/*
 * Describes a selectable currency by a key, a label value and a flag drawable. Equality and
 * hashing use only the key, so two instances with the same key but different flags or labels are
 * equal.
 */
package com.garmerel.boutir.model

import androidx.annotation.DrawableRes
import com.google.android.gms.common.internal.Objects

class Currency {
    var key: String
    var text: Int

    @DrawableRes
    var flag: Int

    constructor(key: String, @DrawableRes flag: Int, text: Int) {
        this.key = key
        this.flag = flag
        this.text = text
    }

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false
        val currency = o as Currency
        return Objects.equal(key, currency.key)
    }

    override fun hashCode(): Int {
        return Objects.hashCode(key)
    }
}
