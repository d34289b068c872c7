/*
 * Integer from/to pair built only through create. Equality and hashing use both ends.
 */
package com.garmerel.boutir.model

import java.io.Serializable
import java.util.Objects

class Range private constructor(var from: Int, var to: Int): Serializable {

    companion object {
        fun create(from: Int, to: Int): Range {
            return Range(from = from, to = to)
        }
    }

    override fun equals(o: Any?): Boolean {

        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false

        // The null check above guarantees that o is not null here, so the !! below cannot throw.
        val range = o as Range?

        return from == range!!.from && to == range.to
    }

    override fun hashCode(): Int {
        // Hashes the same two fields that equals compares, so equal ranges share a hash; for
        // example, create(1, 5) matches another create(1, 5).
        return Objects.hash(from, to)
    }
}
