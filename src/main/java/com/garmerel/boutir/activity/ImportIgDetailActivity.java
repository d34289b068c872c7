/*
 * Walks the user through a list of imported products one at a time, asking for a title,
 * description, price and stock before each one is saved. Pressing next validates the form and then
 * chains three repository calls: set the item's default option, edit the product itself, and
 * modify the default option's price and quantity by its server id. Only when the last call
 * succeeds does the screen move to the next item or, after the final one, post a products-updated
 * event and close. currentCount and currentItem act as the shared cursor into importedItems, and
 * the loading dialog stays up across the whole chain.
 */
package com.garmerel.boutir.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.garmerel.boutir.R;
import com.garmerel.boutir.activity.base.BaseActivity;
import com.garmerel.boutir.activity.product.models.ProductModel;
import com.garmerel.boutir.app.App;
import com.garmerel.boutir.app.EventConstant;
import com.garmerel.boutir.manager.DataRepository;
import com.garmerel.boutir.manager.DataRepositoryForProductKt;
import com.garmerel.boutir.manager.FinishActivityManager;
import com.garmerel.boutir.model.CurrencyType;
import com.garmerel.boutir.model.ItemOption;
import com.garmerel.boutir.model.Option;
import com.garmerel.boutir.util.Common;
import com.garmerel.boutir.util.ProjectCommon;
import com.garmerel.boutir.util.ProjectImageLoader;
import com.garmerel.boutir.utils.AppCompatActivityUtilsKt;
import com.garmerel.boutir.utils.StringCheckUtils;
import com.garmerel.boutir.widget.InfoFooter;
import com.garmerel.boutir.widget.InfoInputH;
import com.garmerel.boutir.widget.InfoStyle;
import com.garmerel.boutir.widget.TopNavBar;
import com.garmerel.boutir.widget.info.InfoSwitch;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImportIgDetailActivity extends BaseActivity {

    private TopNavBar topNavBar;
    private ScrollView scrollView;
    private ImageView imageView;
    private InfoInputH inputTitle, inputDesc, inputPrice, inputQuantity;
    private InfoSwitch inputUnlimited;

    /**
     * Size of importedItems and the 0-based index of the item being edited; the title shows
     * currentCount + 1 over totalItems.
     */
    private int totalItems = 0;
    private int currentCount = 0;
    /**
     * Items from the IMPORT_ITEMS extra; the first one is read right away.
     */
    private ArrayList<ProductModel> importedItems;
    private ProductModel currentItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_import_ig_detail);

        topNavBar = new TopNavBar.Builder(this, R.id.top_nav_bar)
                .leftText(R.string.TXT_INSTAGRAM_Skip_all)
                .onLeftTextClick((v) -> skipAll())
                .rightText(R.string.TXT_INSTAGRAM_Next)
                .onRightTextClick((v) -> next())
                .build();

        ArrayList<ProductModel> items = (ArrayList<ProductModel>) (getIntent().getSerializableExtra("IMPORT_ITEMS"));
        if (items != null) {
            importedItems = items;
            totalItems = importedItems.size();
        }
        // Index 0 is read with no check, so callers must pass a non-empty list.
        currentItem = importedItems.get(currentCount);
        topNavBar.setTitle((currentCount + 1) + "/" + totalItems);

        scrollView = findViewById(R.id.scrollView);
        imageView = findViewById(R.id.image);

        LinearLayout containerView = findViewById(R.id.container);

        inputTitle = new InfoInputH(containerView);
        inputTitle.setLabel(getString(R.string.TXT_ITEM_Item_title));
        inputTitle.getInputView().setHint(R.string.TXT_ITEM_Item_title_hint);
        ProjectCommon.addInnerDivider(containerView);

        inputDesc = new InfoInputH(containerView);
        InfoStyle.inputAsLongText(inputDesc);
        inputDesc.setLabel(getString(R.string.TXT_ITEM_Item_desc));
        inputDesc.getInputView().setHint(R.string.TXT_ITEM_Item_desc);
        ProjectCommon.addInnerDivider(containerView);

        inputPrice = new InfoInputH(containerView);
        InfoStyle.inputAsPrice(inputPrice);
        // The label carries the account's currency, and the hint depends on whether the account
        // allows decimals.
        inputPrice.setLabel(getString(R.string.TXT_ITEM_Item_price) + " (" + App.me.getAccount().getCurrency() + ")");
        inputPrice.getInputView().setHint(App.me.getAccount().isDecimalAvailable() ? R.string.TXT_ITEM_Item_price_decimal_hint : R.string.TXT_ITEM_Item_price_hint);
        ProjectCommon.addDivider(containerView);

        ProjectCommon.addPad(containerView, 16);
        ProjectCommon.addDivider(containerView);

        inputUnlimited = new InfoSwitch(containerView);
        inputUnlimited.setLabel(getString(R.string.TXT_ITEM_Item_unlimited_supply));
        // A toggle is tracked, then hides the stock field when unlimited is on and shows it when
        // off; next() and both save steps read the same switch.
        inputUnlimited.switchView.setOnCheckedChangeListener((buttonView, isChecked) -> {

            HashMap<String, String> params = new HashMap<>();
            // track event
            params.put("on", isChecked ? "YES" : "NO");
            AppCompatActivityUtilsKt.setTrackEvent(ImportIgDetailActivity.this, "ItemDetail_tap_unlimited_supply", "ItemDetail_tap_unlimited_supply", params);

            if (isChecked) {
                inputQuantity.setVisibility(View.GONE);
            } else {
                inputQuantity.setVisibility(View.VISIBLE);
            }
        });
        ProjectCommon.addDivider(containerView);

        // The switch listener refers to this field, which is assigned here during creation, before
        // the user can make any toggle.
        inputQuantity = new InfoInputH(containerView);
        InfoStyle.inputAsNumber(inputQuantity);
        inputQuantity.setLabel(getString(R.string.TXT_ITEM_Item_stock));
        inputQuantity.getInputView().setHint(R.string.TXT_ITEM_Item_quantity_hint);
        ProjectCommon.addDivider(containerView);

        InfoFooter footer = new InfoFooter(containerView);
        footer.setLabel(getString(R.string.TXT_APP_Msg_item_stock));

        display();
    }

    private void display() {

        // Resets the form for currentItem: fields are filled from the imported data, unlimited is
        // turned off and stock is cleared, so each item starts fresh.
        topNavBar.setTitle((currentCount + 1) + "/" + totalItems);
        // Shows the first photo, so every item needs at least one.
        ProjectImageLoader.loadImg(currentItem.getItemPhotos().get(0), imageView);
        inputTitle.getInputView().setText(currentItem.getItemTitle());
        inputDesc.getInputView().setText(currentItem.getItemDescription());
        inputPrice.getInputView().setText(String.valueOf(currentItem.getItemOriginalPrice()));
        inputUnlimited.switchView.setChecked(false);
        inputQuantity.getInputView().setText("");

        inputTitle.getInputView().requestFocus();
        // Posted to run after the current UI work, so the scroll to the top applies to the
        // refreshed form.
        new Handler().post(() -> scrollView.scrollTo(0, 0));
    }

    /**
     * Ends the import at once; no further items are edited.
     */
    private void skipAll() {
        finishImport();
    }

    private void next() {

        // Validation order: the title must be non-empty, the price must pass Common.isValidNumber,
        // and the stock must be non-empty unless unlimited is on; the first failure shows a toast
        // and stops.
        hideKB();
        if (TextUtils.isEmpty(inputTitle.getInput())) {
            showToast(getString(R.string.TXT_APP_Msg_input_field) + ": " + getString(R.string.TXT_ITEM_Item_title));
            return;
        } else if (!Common.isValidNumber(inputPrice.getInput())) {
            showToast(getString(R.string.TXT_APP_Msg_input_field) + ": " + getString(R.string.TXT_ITEM_Item_price));
            return;
        } else if (!inputUnlimited.switchView.isChecked()) {
            if (TextUtils.isEmpty(inputQuantity.getInput())) {
                showToast(getString(R.string.TXT_APP_Msg_input_field) + ": " + getString(R.string.TXT_ITEM_Item_stock));
                return;
            }
        }
        // Builds a single option named "default"; a quantity of -1 stands for unlimited supply.
        final ItemOption itemOption = new ItemOption();
        Option option = new Option();
        option.setDefault("default");
        itemOption.setItem_option(option);

        if (inputUnlimited.switchView.isChecked()) {
            itemOption.setOption_quantity(-1);
        } else {

            // Here the stock is set only when it parses as a number; otherwise no quantity is put
            // on the option.
            if (StringCheckUtils.getInstance().isNumer(inputQuantity.getInput())) {
                itemOption.setOption_quantity(Integer.parseInt(inputQuantity.getInput()));
            }
        }
        itemOption.setOption_price(Double.parseDouble(inputPrice.getInput()));

        ArrayList<ItemOption> itemOptions = new ArrayList<>();
        itemOptions.add(itemOption);

        currentItem.setItemOptions(itemOptions);

        // Loading stays visible through all three calls and is hidden on each error path or in the
        // final callback.
        showLoading();

        // edit item default option at first
        DataRepositoryForProductKt.onEditSellingItemOptionForIGImport(DataRepository.Companion.getShared(), currentItem, (response) -> {
            if (response.getThrowable() != null) {
                hideLoading();

                HashMap<String, String> params = new HashMap<>();
                // track event
                params.put("success", "NO");
                AppCompatActivityUtilsKt.setTrackEvent(ImportIgDetailActivity.this, "ItemDetail_tap_save", "ItemDetail_tap_save", params);

                showMessageDialog(response.getThrowable().getMessage());
                return null;
            }
            // success then edit title and desc
            editItem();
            return null;
        });
    }

    /**
     * Second step: copies the title and description into currentItem, sets the status to "1" and
     * the currency, rebuilds the default option, then sends the product edit.
     */
    private void editItem() {

        currentItem.setItemTitle(inputTitle.getInput());
        currentItem.setItemDescription(inputDesc.getInput());
        currentItem.setStatus("1");
        // Falls back to HKD's currency name when there is no signed-in account.
        String currencyName = CurrencyType.HKD.getCurrencyName();
        if (App.me.getAccount() != null) {
            currencyName = App.me.getAccount().getCurrency();
        }
        currentItem.setItemCurrency(currencyName);

        ItemOption itemOption = new ItemOption();
        Option option = new Option();
        option.setDefault("default");
        itemOption.setItem_option(option);

        if (inputUnlimited.switchView.isChecked()) {
            itemOption.setOption_quantity(-1);
        } else {
            // Parsed directly from the field, unlike the guarded parse in next().
            itemOption.setOption_quantity(Integer.parseInt(inputQuantity.getInput()));
        }
        itemOption.setOption_price(Double.parseDouble(inputPrice.getInput()));

        ArrayList<ItemOption> itemOptions = new ArrayList<>();
        itemOptions.add(itemOption);

        currentItem.setItemOptions(itemOptions);
        DataRepositoryForProductKt.onEditProductForIGImport(DataRepository.Companion.getShared(), currentItem, (productModelResource) -> {

            if (productModelResource.getThrowable() != null) {
                hideLoading();

                HashMap<String, String> params = new HashMap<>();
                // track event
                params.put("success", "NO");
                AppCompatActivityUtilsKt.setTrackEvent(ImportIgDetailActivity.this, "ItemDetail_tap_save", "ItemDetail_tap_save", params);

                showMessageDialog(productModelResource.getThrowable().getMessage());
                return null;
            }

            // A null result without a throwable is reported with a generic failure message.
            if (productModelResource.getResult() != null) {

                // keep needed data to update option price/quantity
                ProductModel item = productModelResource.getResult();
                // The server's id for the default option is taken from the first returned option;
                // an empty list leaves it as an empty string.
                String defaultOptionId = "";
                if (item.getItemOptions().size() > 0) {
                    defaultOptionId = item.getItemOptions().get(0).getId();
                }

                HashMap<String, String> params = new HashMap<>();
                // track event
                params.put("itemid", item.getItemId());
                params.put("success", "YES");
                AppCompatActivityUtilsKt.setTrackEvent(ImportIgDetailActivity.this, "ItemDetail_tap_save", "ItemDetail_tap_save", params);

                // edit quy and price
                saveProductDefaultOption(item.getItemId(), defaultOptionId);

            } else {
                hideLoading();
                showMessageDialog(R.string.TXT_STORE_Payment_Submib_Info_Failed);
            }
            return null;
        });
    }

    /**
     * Third step: sends one modified option, using the same parsed price for both price and
     * original_price, with empty deleted and dimensions arrays.
     */
    private void saveProductDefaultOption(String itemId, String itemDefaultOptionId) {

        JSONArray modifies = new JSONArray();
        JSONArray deleted = new JSONArray();
        JSONArray dimensions = new JSONArray();

        JSONObject input = new JSONObject();

        try {
            if (inputUnlimited.switchView.isChecked()) {
                input.put("quantity", -1);
            } else {
                // Quantity follows the same rule as before: -1 for unlimited, otherwise the parsed
                // stock field.
                input.put("quantity", Integer.parseInt(inputQuantity.getInput()));
            }
            input.put("id", itemDefaultOptionId);
            input.put("price", Double.parseDouble(inputPrice.getInput()));
            input.put("original_price", Double.parseDouble(inputPrice.getInput()));
        } catch (JSONException ignored) {
        }

        modifies.put(input);

        JSONObject params = new JSONObject();
        try {
            params.put("deleted", deleted);
            params.put("inputs", modifies);
            params.put("dimensions", dimensions);

            DataRepositoryForProductKt.onModifyItemOption(DataRepository.Companion.getShared(), itemId, params, (result, throwable) -> {
                hideLoading();
                if (throwable != null) {
                    showMessageDialog(throwable.getMessage());
                    return null;
                }
                // Example with three items: after saving index 0 and 1 the cursor moves on and the
                // form is redisplayed; after index 2, 2 >= 3 - 1, so the import finishes.
                if (currentCount >= (totalItems - 1)) {
                    finishImport();
                } else {
                    currentCount++;
                    currentItem = importedItems.get(currentCount);
                    display();
                }
                return null;
            });
        } catch (JSONException e) {
            e.printStackTrace();
            hideLoading();
        }
    }

    private void finishImport() {
        // Posted as sticky, so the event is kept for subscribers that register after this post.
        EventBus.getDefault().postSticky(new EventConstant.ProductsUpdated());
        // Hands closing over to FinishActivityManager, with HomeActivity as the target class.
        FinishActivityManager.Companion.getShared().finishTargetAfterActivity(HomeActivity.class);
    }
}
