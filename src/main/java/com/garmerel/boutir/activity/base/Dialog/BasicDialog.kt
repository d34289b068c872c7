package com.garmerel.boutir.activity.base.Dialog

import com.afollestad.materialdialogs.MaterialDialog

/**
 * Base of the app's small custom dialogs: a subclass builds its MaterialDialog into dialog and
 * hands it back to the caller, who shows it.
 */
open class BasicDialog {

    lateinit var dialog: MaterialDialog
}
