/*
 * Lets the user edit the text passed in EXTRA_PRODUCT_DESCRIPTION and returns the edited text
 * under the same key with RESULT_OK. The incoming text is kept so that leaving the screen can
 * compare against it: an unchanged field closes at once, while a changed one asks whether to save
 * first. Child-store accounts get a read-only field with the save action hidden, and enterprise
 * users get a green toolbar and a themed cursor.
 */
package com.garmerel.boutir.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.garmerel.boutir.R;
import com.garmerel.boutir.activity.base.BaseActivity;
import com.garmerel.boutir.app.App;
import com.garmerel.boutir.utils.ColorUtils;
import com.garmerel.boutir.utils.EditTextUtilsKt;
import com.garmerel.boutir.widget.NToolbar;

public class EditProductDescriptionActivity extends BaseActivity {

    public static final String EXTRA_PRODUCT_DESCRIPTION = "EXTRA_PRODUCT_DESCRIPTION";

    EditText editTextView;
    NToolbar toolbar;

    /**
     * Text as received, used only as the baseline for detecting unsaved edits.
     */
    private String description;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_product_description);

        init();
        initEvent();
    }

    private void init() {
        editTextView = findViewById(R.id.editTextView);
        toolbar = findViewById(R.id.toolbar);

        // The caller must supply this extra, because its length is read right away to place the
        // cursor at the end.
        description = getIntent().getStringExtra(EXTRA_PRODUCT_DESCRIPTION);
        editTextView.setText(description);
        editTextView.setSelection(description.length());

        // Child stores may view the description but not change it, so both the field and the save
        // button are turned off.
        if (App.me.getAccount() != null && App.me.getAccount().isChildStore()) {
            editTextView.setEnabled(false);
            toolbar.getRightTextView().setVisibility(View.GONE);
        }

        if (App.me.isEnterpriseUser()){
            initForEnterpriseUser();
        }
    }

    private void initForEnterpriseUser() {

        toolbar.setBackgroundColor(this.getResources().getColor(R.color.COLOR_Theme_Green));
        editTextView.setBackgroundColor(this.getResources().getColor(R.color.COLOR_Bg));

        EditTextUtilsKt.setCursorColor(this.editTextView, ColorUtils.Companion.getShared().getThemePrimaryColorIds());

    }

    private void initEvent() {
        toolbar.getLeftIconView().setOnClickListener((v) -> {
            confirmBack();
        });
        toolbar.getRightTextView().setOnClickListener((v) -> {
            saveProductDescription();
        });
    }

    /**
     * Returns whatever is in the field, even if it matches the original, and closes the screen.
     */
    void saveProductDescription() {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_PRODUCT_DESCRIPTION, editTextView.getText().toString());
        setResult(RESULT_OK, intent);
        finish();
    }


    @Override
    public void onBackPressed() {
        // Routes the system back button through the same unsaved-changes check as the toolbar
        // icon.
        confirmBack();
    }

    private void confirmBack() {
        if (isNeedToSave()) {
            // The keyboard is hidden before the dialog so it does not cover the prompt.
            App.me.hiddenKeyboardFor(editTextView);
            showConfirmSaveChangesDialog(R.string.TXT_STORE_Save_Before_Back, (v) -> {
                saveProductDescription();
            });
        } else {
            finish();
        }
    }

    private boolean isNeedToSave() {
        // Plain string comparison, so any difference counts as a change; for example, "abc" edited
        // to "abc " will prompt.
        return !editTextView.getText().toString().equals(description);
    }

}
