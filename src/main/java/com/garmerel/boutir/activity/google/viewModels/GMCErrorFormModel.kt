/*
 * Holds error display state: error flag, action button visibility and message.
 */
package com.garmerel.boutir.activity.google.viewModels

data class GMCErrorFormModel (
    var hasError:Boolean = false,
    var showActionButton:Boolean = true,

    var errorMsg: Any = ""

)
