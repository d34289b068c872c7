/*
 * Pairs an index and a layout id with any payload; data has no default, so it must always be
 * passed.
 */
package com.garmerel.boutir.model

import java.io.Serializable

data class CellTypeModel(
    var cellTypeIndex: Int = 0,
    var layoutId: Int = 0,
    var data: Any
) : Serializable
