/*
 * Holds a mutable pair of character offsets and compares by value, so two Ranges with the same
 * from and to are equal and hash alike.
 */
package com.garmerel.boutir.widget.RichTextView

import java.io.Serializable
import java.util.Objects

class Range private constructor(from: Int, to: Int) : Serializable {

    var from: Int = from
    var to: Int = to

    companion object {
        fun create(from: Int, to: Int): Range {
            return Range(from, to)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // A null other fails this check too.
        if (javaClass != other?.javaClass) return false

        other as Range

        if (from != other.from) return false
        if (to != other.to) return false

        return true
    }

    override fun hashCode(): Int {
        return Objects.hash(from, to)
    }
}
