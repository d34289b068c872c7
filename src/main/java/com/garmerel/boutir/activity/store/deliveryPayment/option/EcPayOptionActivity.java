/*
 * Form for the EcPay payment option's merchant id, hash key and hash IV. An index passed in
 * EXTRA_ECPAY_OPTION_INDEX selects an entry of the cached account's store payment options. When
 * one is found, the current values are fetched from the server into the fields. Saving checks that
 * all three fields are filled, sends them through addPaymentOptionEcPay, and posts a sticky
 * StorePaymentSettingUpdate for EcPay.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.option;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.LinearLayout;

import com.garmerel.boutir.R;
import com.garmerel.boutir.activity.base.BaseActivity;
import com.garmerel.boutir.activity.store.deliveryPayment.PaymentType;
import com.garmerel.boutir.activity.store.models.Account;
import com.garmerel.boutir.activity.store.models.StorePaymentOption;
import com.garmerel.boutir.app.App;
import com.garmerel.boutir.app.EventConstantForStore;
import com.garmerel.boutir.data.DataCallback;
import com.garmerel.boutir.data.DataManager;
import com.garmerel.boutir.data.model.ApiResponse;
import com.garmerel.boutir.model.PaymentECPay;
import com.garmerel.boutir.widget.NToolbar;
import com.garmerel.boutir.widget.custom.InfoEditTextView;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;

public class EcPayOptionActivity extends BaseActivity {

	/**
	 * Integer extra key. A missing extra reads as -1, which means no existing option is being
	 * edited.
	 */
	public static final String EXTRA_ECPAY_OPTION_INDEX = "EXTRA_ECPAY_OPTION_INDEX";

	private int spoIndex;
	private StorePaymentOption storePaymentOption;
	private boolean isCreateMode;

	NToolbar toolbar;
	LinearLayout background;
	InfoEditTextView hashKey;
	InfoEditTextView hashIV;
	InfoEditTextView merchantId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment_option_ecpay);
		init();
		initEvent();
	}

	private void init() {

		toolbar = (NToolbar) findViewById(R.id.toolbar);
		background = (LinearLayout) findViewById(R.id.background);
		hashKey = (InfoEditTextView) findViewById(R.id.hashKey);
		hashIV = (InfoEditTextView) findViewById(R.id.hashIV);
		merchantId = (InfoEditTextView) findViewById(R.id.merchantId);

		setSupportActionBar(toolbar);

		if (App.me.isEnterpriseUser()) {
			initForEnterpriseUser();
		}

		spoIndex = getIntent().getIntExtra(EXTRA_ECPAY_OPTION_INDEX, -1);

		if (spoIndex != -1) {
			storePaymentOption = App.me.getAccount().getStorePaymentOptions().get(spoIndex);
		}

		// Create mode holds when no index was passed or when the indexed entry is null. Only edit
		// mode loads the current values.
		isCreateMode = storePaymentOption == null;

		if (!isCreateMode) {

			DataManager.getInstance().getPaymentOptionEcPay(new DataCallback<PaymentECPay>() {
				@Override
				public void onSuccess(Call call, ApiResponse apiResponse, PaymentECPay paymentECPay) {

					// A null result leaves the fields empty. The error and failure callbacks below
					// do nothing, so a failed load also leaves blank fields with no message.
					if (paymentECPay != null) {
						merchantId.setContent(paymentECPay.getMerchant_id());
						hashKey.setContent(paymentECPay.getHash_key());
						hashIV.setContent(paymentECPay.getHash_iv());
					}
				}

				@Override
				public void onError(Call call, String msg) {

				}

				@Override
				public void onFailure(Call call) {

				}
			});

		}

	}

	private void initForEnterpriseUser() {

		toolbar.setBackgroundColor(getResources().getColor(R.color.COLOR_Theme_Green));
		background.setBackgroundColor(getResources().getColor(R.color.COLOR_Bg));
	}

	private void initEvent() {

		toolbar.getRightTextView().setOnClickListener(view -> save());
		toolbar.getLeftIconView().setOnClickListener(view -> confirmBack());

	}

	private void save() {

		try {
			// validate throws with a user-facing message. The message is shown and the method
			// returns before showLoading, so no request is sent.
			validate();
		} catch (Exception e) {
			showMessageDialog(e.getMessage());
			return;
		}

		showLoading();

		// The same add call is made in create mode and edit mode, with the fields' current text.
		DataManager.getInstance().addPaymentOptionEcPay(
				merchantId.getContent(),
				hashKey.getContent(),
				hashIV.getContent(),
				new DataCallback<Account>() {

					@Override
					public void onSuccess(Call call, ApiResponse apiResponse, Account account) {

						hideLoading();
						finish();
						notifyDeliveryPaymentOptionUpdated();
					}

					@Override
					public void onError(Call call, String msg) {

						hideLoading();
						showMessageDialog(msg);
					}

					@Override
					public void onFailure(Call call) {
						// On a network failure the screen stays open, but the update event is
						// still posted.
						hideLoading();
						showNetworkErrorDialog();
						notifyDeliveryPaymentOptionUpdated();
					}
				});
	}

	private void validate() throws Exception {

		// Fields are checked in the order merchant id, hash IV, hash key. The first empty one gets
		// focus and is named in the message. TextUtils.isEmpty is true only for null or "", so a
		// value of only spaces passes.
		if (TextUtils.isEmpty(merchantId.getContent())) {

			merchantId.requestFocus();
			throw new Exception(getString(R.string.TXT_APP_Msg_input_field) + ": " + getString(R.string.TXT_STORE_Payment_EcPay_Merchant_Id));
		}
		if (TextUtils.isEmpty(hashIV.getContent())) {

			hashIV.requestFocus();
			throw new Exception(getString(R.string.TXT_APP_Msg_input_field) + ": " + getString(R.string.TXT_STORE_Payment_EcPay_HashIV));
		}
		if (TextUtils.isEmpty(hashKey.getContent())) {

			hashKey.requestFocus();
			throw new Exception(getString(R.string.TXT_APP_Msg_input_field) + ": " + getString(R.string.TXT_STORE_Payment_EcPay_HashKey));
		}
	}

	private void notifyDeliveryPaymentOptionUpdated() {
		// Sticky post, so a subscriber that registers later still receives the latest update for
		// EcPay.
		EventBus.getDefault().postSticky(new EventConstantForStore.StorePaymentSettingUpdate(PaymentType.EcPay));
	}

	@Override
	public void onBackPressed() {
		confirmBack();
	}

	private void confirmBack() {

		// show prompt dialog for confirm changes
		if (isNeedToSave()) {
			this.showConfirmSaveChangesDialog(R.string.TXT_STORE_Save_Before_Back, view -> save());
		} else {
			finish();
		}

		// Posted whichever branch runs, including right after the save prompt is shown and before
		// the user answers it.
		notifyDeliveryPaymentOptionUpdated();
	}

	private boolean isNeedToSave() {
		return false;
	}
}
