/*
 * Serializable holder for one nullable Default string, which stays null unless set.
 */
package com.garmerel.boutir.model

import java.io.Serializable

data class Option(
    var Default: String? = null
): Serializable
