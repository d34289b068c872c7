/*
 * Lets the user edit the store's address, turn it into map coordinates and save both to the store
 * record. The save button appears only while the typed text differs from the address cached on
 * App.me's account. Saving or accepting the back prompt calls checkAddressPosition. For non-empty
 * text it asks the Google geocoding web service for a latitude and longitude, then passes them
 * with the text to saveToServer. An empty field skips geocoding and saves empty values. A
 * successful save ends the screen with RESULT_OK and the saved address in EXTRA_STORE_ADDRESS.
 */
package com.garmerel.boutir.activity.store;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.garmerel.boutir.R;
import com.garmerel.boutir.activity.base.BaseActivity;
import com.garmerel.boutir.activity.store.models.AccountKt;
import com.garmerel.boutir.app.App;
import com.garmerel.boutir.manager.DataRepository;
import com.garmerel.boutir.manager.DataRepositoryForStoreKt;
import com.garmerel.boutir.util.Common;
import com.garmerel.boutir.util.RSServerTaskListener;
import com.garmerel.boutir.util.network.ServerTaskManager;
import com.garmerel.boutir.utils.StringCheckUtils;
import com.garmerel.boutir.widget.NToolbar;
import com.garmerel.boutir.widget.custom.InfoEditTextView;
import com.garmerel.boutir.widget.custom.InfoTextView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreLocationActivity extends BaseActivity {

	/**
	 * Key of the result-intent extra that carries the saved address text back to the caller.
	 */
	public static final String EXTRA_STORE_ADDRESS = "EXTRA_STORE_ADDRESS";

	InfoEditTextView storeLocationView;
	RelativeLayout background;
	InfoTextView pinOnMapView;

	NToolbar toolbar;
	TextView saveButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_location);
		init();
		initEvent();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every return to the foreground, not only the first, so the field is refilled
		// from the account's current address each time. The null-account and blank-address guards
		// leave whatever is already typed in place.
		if(App.me.getAccount()!= null && !StringCheckUtils.getInstance().isBlank(App.me.getAccount().getAddress())) {
			storeLocationView.setContent(App.me.getAccount().getAddress());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		confirmBack();
	}

	private void confirmBack() {
		// The raw field text is compared with the cached address, so any difference prompts the
		// user, even a trailing space. Accepting the prompt runs the geocode-and-save path, and
		// the screen closes only once that save succeeds.
		if(!storeLocationView.getContentView().getText().toString().equals(App.me.getAccount().getAddress())) {
			this.showConfirmSaveChangesDialog(R.string.TXT_STORE_Save_Before_Back, view -> checkAddressPosition());
		} else{
			finish();
		}
	}

	private void init() {

		toolbar = (NToolbar) findViewById(R.id.toolbar);
		background = (RelativeLayout) findViewById(R.id.background);
		storeLocationView = (InfoEditTextView) findViewById(R.id.storeLocationView);
		pinOnMapView = (InfoTextView) findViewById(R.id.pinOnMapView);

		// The toolbar's right-hand text view serves as the save button, so every visibility change
		// below acts on that toolbar item.
		saveButton = toolbar.getRightTextView();

		setSupportActionBar(toolbar);

		if (App.me.isEnterpriseUser()) {
			initForEnterpriseUser();
		}

		// The address is filled in before the watcher below is attached, so this initial fill does
		// not trigger the visibility logic.
		if(App.me.getAccount() != null && !StringCheckUtils.getInstance().isBlank(App.me.getAccount().getAddress())){
			storeLocationView.setContent(App.me.getAccount().getAddress());
		}

		storeLocationView.getContentView().addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
			@Override
			public void afterTextChanged(Editable s) {
				// Both blank hides the button, so an empty account address and an empty field do
				// not count as a change. Otherwise the button shows exactly when the text differs.
				// Example: with an account address of "12 Main St", typing "12 Main St." shows it,
				// and deleting the dot hides it again.
				String accountAddress = App.me.getAccount().getAddress();
				String textAddress = storeLocationView.getContentView().getText().toString();

				if(StringCheckUtils.getInstance().isBlank(accountAddress) &&  StringCheckUtils.getInstance().isBlank(textAddress)){
					saveButton.setVisibility(View.GONE);
				}else if(!textAddress.equals(accountAddress)){
					saveButton.setVisibility(View.VISIBLE);
				}else {
					saveButton.setVisibility(View.GONE);
				}
			}
		});

		// Starts hidden regardless of content, so the button appears only after the user's first
		// edit produces a difference.
		saveButton.setVisibility(View.GONE);
	}

	private void initForEnterpriseUser() {

		toolbar.setBackgroundColor(getResources().getColor(R.color.COLOR_Theme_Green));
		background.setBackgroundColor(getResources().getColor(R.color.COLOR_Bg));
	}

	private void initEvent() {
		// The toolbar's left icon goes through the same confirmBack check as the hardware back
		// key.
		saveButton.setOnClickListener((event) -> checkAddressPosition());

		toolbar.getLeftIconView().setOnClickListener((event) -> confirmBack());

		pinOnMapView.setOnClickListener((event) -> {

			Intent intent = new Intent(StoreLocationActivity.this, StoreLocationMapNewActivity.class);
			startActivity(intent);

		});
	}

	private void checkAddressPosition() {

		if(!storeLocationView.getContentView().getText().toString().equals("")) {

			// Uri.encode escapes the free text so it fits in the query string. For example, "1
			// Main St" becomes "1%20Main%20St". The API key comes from a string resource.
			String addressString = "https://maps.googleapis.com/maps/api/geocode/json?address="
					+ Uri.encode(storeLocationView.getContentView().getText().toString())
					+ "&key=" + getString(R.string.google_maps_key);

			RSServerTaskListener googleUseReverseLocation = new RSServerTaskListener() {

				@Override
				public void onStart() {
					showLoading();
				}

				@Override
				public void onSuccess(String result) {
					// Only the loading state is handled here. The response is parsed in
					// handleMessage from the "RESPONSE" entry of the message bundle.
					hideLoading();
				}

				@Override
				public void onError(String result, String statusCode, String message) {

					hideLoading();
				}

				@Override
				public void handleMessage(Message msgTask) {
					try {
						String result = msgTask.getData().getString("RESPONSE");
						Log.d("google result", result);
						Gson gson = new Gson();
						// Gson turns the body into a HashMap, which is then wrapped in a
						// JSONObject to walk results[0].geometry.location.
						json = gson.fromJson(result, HashMap.class);
						Log.d("google json", json.toString());

						JSONObject obj = new JSONObject(json);
						JSONArray resultData = obj.getJSONArray("results");
						// Only the first geocoding match is used. An empty "results" array makes
						// getJSONObject(0) throw, and the catch below then shows the
						// invalid-location alert, so an address without a match is never saved.
						JSONObject fristLocation = resultData.getJSONObject(0);

						Log.d("google lat", new Double(fristLocation.getJSONObject("geometry").getJSONObject("location").getDouble("lat")).toString());

						// gps_x holds the latitude and gps_y the longitude, both as decimal
						// strings. For example, a lat of 25.03 is sent as "25.03".
						String gpsX = new Double(fristLocation.getJSONObject("geometry").getJSONObject("location").getDouble("lat")).toString();
						String gpsY = new Double(fristLocation.getJSONObject("geometry").getJSONObject("location").getDouble("lng")).toString();

						saveToServer(gpsX, gpsY, storeLocationView.getContentView().getText().toString());
					} catch (Exception e) {
						Common.e(e);
						showMessageDialog(R.string.TXT_STORE_Store_location_valid_alert);
						hideLoading();
					}
				}
			};

			new ServerTaskManager().startGet(addressString, new HashMap<>(), googleUseReverseLocation);
		}else{
			// An empty field clears the address and both coordinates without contacting the
			// geocoding service.
			saveToServer("", "", "");
		}

	}

	/**
	 * Sends the three values to the store-edit call and shows its own loading dialog for that
	 * request. On success it passes the returned data to AccountKt.onUpdateAccountInfo and returns
	 * the field text to the caller. On failure it shows the error message and stays open.
	 */
	private void saveToServer(String gpsX, String gpsY, String storeAddress){

		HashMap addr = new HashMap<>();
		addr.put("gps_x", gpsX);
		addr.put("gps_y", gpsY);
		addr.put("address", storeAddress);

		showLoading();
		DataRepositoryForStoreKt.onEditStoreInfo(DataRepository.Companion.getShared(), addr, null, true, (data, throwable) -> {
			hideLoading();

			if (throwable != null) {
				showMessageDialog(throwable.getMessage());
			} else {
				AccountKt.onUpdateAccountInfo(data);

				Intent intent = new Intent();
				intent.putExtra(EXTRA_STORE_ADDRESS, storeLocationView.getContentView().getText().toString());
				// -1 is Activity.RESULT_OK. The extra carries the current field text, which is the
				// address just sent.
				setResult(-1, intent);
				finish();
			}

			// The callback is a Kotlin function type, so Java must return null as its Unit result.
			return null;
		});
	}
}
