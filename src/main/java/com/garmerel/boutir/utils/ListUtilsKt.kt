/*
 * Splits a list into consecutive chunks of at most splitSize elements, with the remainder in the
 * last chunk.
 */
@file:JvmName("ListUtilsKt")

package com.garmerel.boutir.utils

fun <T> List<T>.sliceArray(splitSize: Int): List<List<T>> {
    val finalList = ArrayList<List<T>>()

    // A list no longer than splitSize, even an empty one, is returned whole as the single chunk.
    if (this.size <= splitSize) {
        finalList.add(this)
    } else {
        // calculate the total number of sub list
        val total: Int = if (this.size % splitSize == 0) {
            this.size / splitSize
        } else {
            this.size / splitSize + 1
        }

        // Example: 7 items with splitSize 3 give total 3 and the ranges [0,3), [3,6), [6,7).
        for (i in 0 until total) {
            if (i < total - 1) {
                finalList.add(this.subList(i * splitSize, splitSize * (i + 1)))
            } else {
                finalList.add(this.subList(i * splitSize, this.size))
            }
        }
    }
    return finalList
}
