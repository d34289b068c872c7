/*
 * Edits an existing PayPal payment option or adds a new one to the store's list, where the option
 * holds only an email address. The intent's index picks an entry from the current account's option
 * list; if no entry is found, the screen runs in create mode. Saving validates the field and
 * builds a fresh option. It then copies the account's list, adds or replaces the entry, and sends
 * the whole list to the repository. The callback updates the account on success, posts a sticky
 * update event and closes the screen. Back navigation compares the field with its starting value
 * to decide whether to offer saving first.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.option;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.garmerel.boutir.R;
import com.garmerel.boutir.activity.base.BaseActivity;
import com.garmerel.boutir.activity.store.deliveryPayment.PaymentType;
import com.garmerel.boutir.activity.store.models.AccountKt;
import com.garmerel.boutir.activity.store.models.StorePaymentOption;
import com.garmerel.boutir.app.App;
import com.garmerel.boutir.app.EventConstantForStore;
import com.garmerel.boutir.manager.DataRepository;
import com.garmerel.boutir.manager.DataRepositoryForStoreKt;
import com.garmerel.boutir.utils.StringCheckUtils;
import com.garmerel.boutir.widget.NToolbar;
import com.garmerel.boutir.widget.custom.InfoEditTextView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class PaypalOptionActivity extends BaseActivity {

    /**
     * Intent extra key for the option's position in the account's payment option list; if it is
     * missing, the screen runs in create mode.
     */
    public static final String EXTRA_PAYPAL_OPTION_INDEX  = "EXTRA_PAYPAL_OPTION_INDEX";

    /**
     * Set once in init and read by save and isNeedToSave to choose between adding and replacing,
     * and to pick the starting value.
     */
    private boolean isCreateMode;
    /**
     * Holds -1 when the intent carries no index.
     */
    private int spoIndex;
    private StorePaymentOption storePaymentOption;
    /**
     * The list sent to the repository, rebuilt from the account's list on each save.
     */
    private List<StorePaymentOption> storePaymentOptions;

    NToolbar toolbar;
    LinearLayout background;
    InfoEditTextView paymentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_option);

        init();
        initEvent();
    }

    private void init() {
        toolbar = findViewById(R.id.toolbar);
        background = findViewById(R.id.background);
        paymentView = findViewById(R.id.account_text);

        setSupportActionBar(toolbar);

        if (App.me.isEnterpriseUser()) {
            initForEnterpriseUser();
        }

        // For example, index 2 loads the third stored option, which is cast to StorePaymentOption.
        spoIndex = getIntent().getIntExtra(EXTRA_PAYPAL_OPTION_INDEX, -1);
        if (spoIndex != -1) {
            storePaymentOption = (StorePaymentOption) App.me.getAccount().getStorePaymentOptions().get(spoIndex);
        }

        // Create mode follows from whether an option was loaded, not from the index alone.
        isCreateMode = (storePaymentOption == null);
        if (!isCreateMode) {
            paymentView.setContent(storePaymentOption.getAccountNumber());
        }
    }

    private void initForEnterpriseUser() {
        toolbar.setBackgroundColor(getResources().getColor(R.color.COLOR_Theme_Green));
        background.setBackgroundColor(getResources().getColor(R.color.COLOR_Bg));
    }

    private void initEvent() {
        toolbar.getRightTextView().setOnClickListener(v -> save());
        toolbar.getLeftIconView().setOnClickListener(v -> confirmBack());
    }

    void save() {
        hideKB();
        // validate throws with a message meant for the user; the dialog shows it, and nothing is
        // sent.
        try {
            validate();
        } catch (Exception ex) {
            showMessageDialog(ex.getMessage());
            return;
        }

        showLoading();

        // A new object replaces the old option whole; account name and bank name are blanked
        // because only the email is kept for this type.
        StorePaymentOption option = new StorePaymentOption();
        option.setType(PaymentType.PayPal.getIdentifier());
        option.setAccountNumber(paymentView.getContent());
        option.setAccountName("");
        option.setBankName("");

        if (isCreateMode) {
            // When the account has no list yet, a new empty list is used, so the new option
            // becomes its only entry.
            if (App.me.getAccount().getStorePaymentOptions() == null) {
                storePaymentOptions = new ArrayList<>();
            } else {
                storePaymentOptions = new ArrayList<>(App.me.getAccount().getStorePaymentOptions());
            }
            storePaymentOptions.add(option);

        } else {
            // The copy leaves the account's own list untouched until the callback; set at spoIndex
            // keeps the edited entry in its position.
            storePaymentOptions = new ArrayList<>(App.me.getAccount().getStorePaymentOptions());
            storePaymentOptions.set(spoIndex, option);
        }

        // The whole list is sent, not just the changed entry; on both success and error the event
        // is posted and the screen finishes.
        DataRepositoryForStoreKt.onModifyPayment(DataRepository.Companion.getShared(), storePaymentOptions, true, (account, error) -> {

            hideLoading();

            if (error != null) {
                showMessageDialog(error.getMessage());
            } else {
                AccountKt.onUpdateAccountInfo(account);
            }

            notifyDeliveryPaymentOptionUpdated();
            finish();

            // Returning null satisfies the Kotlin callback's Unit return type.
            return null;
        });
    }

    /**
     * Blankness is checked before email format; either failure focuses the field and throws a
     * message for save to display.
     */
    private void validate() throws Exception {
        if (StringCheckUtils.getInstance().isBlank(paymentView.getContent())) {
            paymentView.requestFocus();
            throw new Exception(getString(R.string.TXT_APP_Msg_input_field)+": "+getString(R.string.TXT_STORE_Paypal_email));
        }

        if (!StringCheckUtils.getInstance().isEmail(paymentView.getContent())) {
            paymentView.requestFocus();
            throw new Exception(getString(R.string.TXT_APP_Msg_email_format_incorrect));
        }
    }

    private void notifyDeliveryPaymentOptionUpdated() {
        EventBus.getDefault().postSticky(new EventConstantForStore.StorePaymentSettingUpdate(PaymentType.PayPal));
    }

    @Override
    public void onBackPressed() {
        confirmBack();
    }

    private void confirmBack() {
        // Choosing save in the dialog runs save; the sticky event below is posted whichever branch
        // runs.
        if (isNeedToSave()) {
            showConfirmSaveChangesDialog(R.string.TXT_STORE_Save_Before_Back, v -> save());
        } else {
            finish();
        }
        notifyDeliveryPaymentOptionUpdated();
    }

    private boolean isNeedToSave() {
        // In create mode the start is empty, so any typed text counts as a change; re-entering an
        // unchanged address gives false.
        String initAccountNumber = isCreateMode ? "" : storePaymentOption.getAccountNumber();
        return !paymentView.getContent().equals(initAccountNumber);
    }
}
