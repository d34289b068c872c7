/*
 * Abstract base for edit screens that use the activity_edit_email_content layout and open the soft
 * keyboard on its editTextView once views are bound.
 */
package com.garmerel.boutir.activity.base

import android.os.Bundle
import android.widget.EditText
import com.garmerel.boutir.R
import com.garmerel.boutir.app.App

abstract class BasicEditTemplateActivity : BasicActivity() {

    override fun setLayout(): Int? = R.layout.activity_edit_email_content

    override fun onBindView(savedInstanceState: Bundle?) {
        App.me.showKeyboardFor(findViewById<EditText>(R.id.editTextView))
    }
}
