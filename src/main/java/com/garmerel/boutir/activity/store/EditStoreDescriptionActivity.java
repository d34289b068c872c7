/*
 * Edits one long text, either the store description or its return policy, or just returns the
 * edited text to the calling screen. Intent extras supply the starting text, hint, toolbar title
 * and mode. Saving either sends the whole store profile through DataRepository or hands the text
 * back with RESULT_OK. Leaving with unsaved changes, by toolbar icon or back key, first asks
 * whether to save. A successful server save updates the account and posts a sticky
 * StoreHeaderUpdated event.
 */
package com.garmerel.boutir.activity.store;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.garmerel.boutir.R;
import com.garmerel.boutir.activity.base.BaseActivity;
import com.garmerel.boutir.activity.store.models.AccountKt;
import com.garmerel.boutir.app.App;
import com.garmerel.boutir.app.EventConstant;
import com.garmerel.boutir.manager.DataRepository;
import com.garmerel.boutir.manager.DataRepositoryForStoreKt;
import com.garmerel.boutir.util.CommonUtils;
import com.garmerel.boutir.utils.ColorUtils;
import com.garmerel.boutir.utils.EditTextUtilsKt;
import com.garmerel.boutir.widget.NToolbar;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class EditStoreDescriptionActivity extends BaseActivity {
    /**
     * The two boolean extras choose the server-save mode; the string extras set the text, hint and
     * title, and EXTRA_STORE_DESCRIPTION is also the key for the returned text.
     */
    public static final String EXTRA_EDIT_STORE_DESCIPRION = "EXTRA_EDIT_STORE_DESCIPRION";
    public static final String EXTRA_TOOLBAR_TITLE = "EXTRA_TOOLBAR_TITLE";
    public static final String EXTRA_STORE_DESCRIPTION = "EXTRA_STORE_DESCRIPTION";
    public static final String EXTRA_STORE_DESCRIPTION_HINT = "EXTRA_STORE_DESCRIPTION_HINT";
    public static final String EXTRA_EDIT_STORE_RETURN_POLICY = "EXTRA_EDIT_STORE_RETURN_POLICY";

    /**
     * The text the screen opened with; isNeedToSave compares the edit box against it to detect
     * changes.
     */
    private String description;
    private boolean isEditStoreDescription = false;
    private boolean isEditStoreReturnPolicy = false;

    EditText editTextView;
    NToolbar toolbar;
    TextView saveButton;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_store_description);

        init();
        initEvent();
    }

    private void init() {
        editTextView = findViewById(R.id.editTextView);
        toolbar = findViewById(R.id.toolbar);
        saveButton = toolbar.getRightTextView();

        if (App.me.isEnterpriseUser()) {
            initForEnterpriseUser();
        }

        // A missing EXTRA_STORE_DESCRIPTION leaves description null, and then isNeedToSave is true
        // even for an empty box, because "".equals(null) is false.
        description = getIntent().getStringExtra(EXTRA_STORE_DESCRIPTION);
        isEditStoreDescription = getIntent().getBooleanExtra(EXTRA_EDIT_STORE_DESCIPRION, false);
        isEditStoreReturnPolicy = getIntent().getBooleanExtra(EXTRA_EDIT_STORE_RETURN_POLICY, false);
        String hint = getIntent().getStringExtra(EXTRA_STORE_DESCRIPTION_HINT);
        String toolbarTitle = getIntent().getStringExtra(EXTRA_TOOLBAR_TITLE);
        if (!TextUtils.isEmpty(toolbarTitle)) {
            toolbar.setTitle(toolbarTitle);
        }

        if (!TextUtils.isEmpty(description)) {
            editTextView.setText(description);
            // Puts the cursor after the last character so typing continues the existing text.
            editTextView.setSelection(description.length());
        }
        if (!TextUtils.isEmpty(hint)) {
            editTextView.setHint(hint);
        }

        App.me.showKeyboardFor(editTextView);
        // Runs after initForEnterpriseUser, so this header-text cursor colour replaces the primary
        // colour set there.
        EditTextUtilsKt.setCursorColor(editTextView, ColorUtils.Companion.getShared().queryThemeHeaderTextColor(this));
    }

    private void initForEnterpriseUser() {
        toolbar.setBackgroundColor(ColorUtils.Companion.getShared().queryThemePrimaryColor(this));

        editTextView.setBackgroundColor(ColorUtils.Companion.getShared().queryThemeLightColor(this));
        EditTextUtilsKt.setCursorColor(editTextView, ColorUtils.Companion.getShared().queryThemePrimaryColor(this));
    }

    private void initEvent() {
        toolbar.getLeftIconView().setOnClickListener(it -> confirmBack());
        toolbar.getRightTextView().setOnClickListener(v -> {
            saveProductDescription();
        });
    }

    /**
     * The edited text goes to the server only in the description or return policy mode; otherwise
     * it is returned under EXTRA_STORE_DESCRIPTION with RESULT_OK and the activity finishes
     * without a network call.
     */
    void saveProductDescription() {
        if (isEditStoreDescription || isEditStoreReturnPolicy) {
            save();
        } else {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_STORE_DESCRIPTION, editTextView.getText().toString());
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        confirmBack();
    }

    private void confirmBack() {
        if (isNeedToSave()) {
            App.me.hiddenKeyboardFor(editTextView);
            // The keyboard is hidden before the dialog shows; the dialog's listener runs the same
            // save path as the toolbar button.
            showConfirmSaveChangesDialog(R.string.TXT_STORE_Save_Before_Back, v -> {
                saveProductDescription();
            });
        } else {
            finish();
        }
    }

    private boolean isNeedToSave() {
        return !editTextView.getText().toString().equals(description);
    }

    /**
     * The endpoint receives the whole profile, so every field that is not being edited is resent
     * from the cached account, with an empty string wherever the cached value is null or empty.
     */
    private void save() {
        showLoading();

        HashMap<String, Object> p = new HashMap<>();

        p.put("img_in_base64", "0");
        // Return policy mode sends the edit box as return_policy and the stored description
        // unchanged, and the other branch does the reverse; when both flags are set, return policy
        // mode wins.
        if (isEditStoreReturnPolicy) {
            if (!TextUtils.isEmpty(App.me.getAccount().getStoreDescription())) {
                p.put("store_description", App.me.getAccount().getStoreDescription());
            } else {
                p.put("store_description", "");
            }
            p.put("return_policy", this.editTextView.getText().toString());
        } else {
            if (!TextUtils.isEmpty(App.me.getAccount().getStore_return_policy())) {
                p.put("return_policy", App.me.getAccount().getStore_return_policy());
            } else {
                p.put("return_policy", "");
            }
            p.put("store_description", editTextView.getText().toString());
        }

        if (!TextUtils.isEmpty(App.me.getAccount().getStoreFullName())) {
            p.put("store_full_name", App.me.getAccount().getStoreFullName());
        } else {
            p.put("store_full_name", "");
        }

        // Instagram falls back to the app-level user name when the account has no id; each social
        // value is passed through CommonUtils.extractSocialId before sending.
        if (!TextUtils.isEmpty(App.me.getAccount().getInstagramId())) {
            p.put("ig", CommonUtils.extractSocialId(App.me.getAccount().getInstagramId()));
        } else if (!TextUtils.isEmpty(App.me.getInstagramUserName())) {
            p.put("ig", CommonUtils.extractSocialId(App.me.getInstagramUserName()));
        } else {
            p.put("ig", "");
        }

        if (!TextUtils.isEmpty(App.me.getAccount().getFacebookFanPage())) {
            p.put("fbfanpage", CommonUtils.extractSocialId(App.me.getAccount().getFacebookFanPage()));
        } else {
            p.put("fbfanpage", "");
        }

        if (!TextUtils.isEmpty(App.me.getAccount().getTwitter())) {
            p.put("twitter", CommonUtils.extractSocialId(App.me.getAccount().getTwitter()));
        } else {
            p.put("twitter", "");
        }

        HashMap<String, String> tag = new HashMap<>();
        tag.put("withDesc", TextUtils.isEmpty(App.me.getAccount().getStoreFullName()) ? "NO" : "YES");
        tag.put("withFacebook", TextUtils.isEmpty(App.me.getAccount().getTwitter()) ? "NO" : "YES");
        tag.put("withTwitter", TextUtils.isEmpty(App.me.getAccount().getTwitter()) ? "NO" : "YES");
        tag.put("withInstagram", TextUtils.isEmpty(App.me.getAccount().getInstagramId()) ? "NO" : "YES");

        showLoading();
        // On error the loading indicator is hidden and the throwable's message is shown; on
        // success the returned account is stored and the header event is posted sticky, so
        // subscribers that register later still receive it.
        DataRepositoryForStoreKt.onEditStoreInfo(DataRepository.Companion.getShared(), p, null, true, (account, throwable) -> {
            if (throwable != null) {
                hideLoading();
                showMessageDialog(throwable.getMessage());
            } else {
                AccountKt.onUpdateAccountInfo(account);
                EventBus.getDefault().postSticky(new EventConstant.StoreHeaderUpdated());
                finish();
            }
            // A Java lambda for a Kotlin function type must return a value, so null is returned.
            return null;
        });
    }
}
