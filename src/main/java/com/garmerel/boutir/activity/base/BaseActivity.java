/*
 * Serves as the common parent for the app's screens. On creation it restores the signed-in account
 * and subscription from saved state, registers with FinishActivityManager, and sets up a
 * permission helper, a disposable container, the theme and a ServerTaskManager; onDestroy frees
 * these and unregisters again. onResume reapplies theme colours to the status bar and toolbars and
 * installs the newToolbar view as the action bar. The helper methods build MaterialDialog popups
 * for messages, confirmations, loading and photo sources. Sharing starts in showShareDialog: when
 * a product has FAB entries, the product is kept in sharingItem and a picker is opened for a
 * result, and onActivityResult continues into the share chooser or WhatsApp path with the chosen
 * text.
 */
package com.garmerel.boutir.activity.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.CallbackManager;
import com.garmerel.boutir.R;
import com.garmerel.boutir.Res;
import com.garmerel.boutir.activity.base.Dialog.ShareWhatsAppDialog;
import com.garmerel.boutir.activity.product.ProductFABListNewActivity;
import com.garmerel.boutir.activity.product.models.ProductModel;
import com.garmerel.boutir.activity.store.models.Account;
import com.garmerel.boutir.app.App;
import com.garmerel.boutir.app.GoogleAnalyticsHelper;
import com.garmerel.boutir.manager.FinishActivityManager;
import com.garmerel.boutir.model.SubscriptionRecord;
import com.garmerel.boutir.util.Common;
import com.garmerel.boutir.util.network.ServerTaskManager;
import com.garmerel.boutir.utils.AppUtils;
import com.garmerel.boutir.utils.ColorUtils;
import com.garmerel.boutir.utils.OpenUrlUtils;
import com.garmerel.boutir.utils.StringCheckUtils;
import com.garmerel.boutir.utils.StringExtensionKt;
import com.garmerel.boutir.widget.NToolbar;
import com.garmerel.boutir.widget.custom.ColorfulSwipeRefreshLayout;
import com.tbruyelle.rxpermissions3.RxPermissions;
import com.trello.lifecycle4.android.lifecycle.AndroidLifecycle;
import com.trello.rxlifecycle4.LifecycleProvider;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public abstract class BaseActivity extends AppCompatActivity {

    //region params

    public static final String STATE_ACCOUNT = "STATE_ACCOUNT";
    public static final String STATE_PLAN = "STATE_PLAN";
    /**
     * Request codes that showShareDialog passes to startActivityForResult; onActivityResult uses
     * them to route the chosen FAB text to the plain share chooser (1010) or to the WhatsApp
     * dialog (1020).
     */
    private static final int RESULT_SELECTED_FAB = 1010;
    private static final int RESULT_SELECTED_FAB_FOR_WHATSAPP = 1020;

    private CallbackManager callbackManager = CallbackManager.Factory.create();
    /**
     * Created in onCreate from this activity, so subclasses can bind Rx streams to this activity's
     * lifecycle events.
     */
    protected LifecycleProvider<Lifecycle.Event> provider;
    /**
     * Built on the first getResources call and returned on every later call, so all resource
     * lookups in this activity go through one wrapper.
     */
    private Res res;
    /**
     * Built on the first showLoading and reused after that; hideLoading and onDestroy only dismiss
     * it and never clear the field.
     */
    private MaterialDialog loadingDialog; //loading display when fetching data from server

    /**
     * Created in onCreate, then freed and set to null in onDestroy, so subclasses must not use it
     * after destruction.
     */
    protected ServerTaskManager stm;

    protected RxPermissions rxPermissions;

    /**
     * Disposed in onDestroy unless already disposed, so subscriptions added to it end with the
     * activity.
     */
    protected CompositeDisposable compositeDisposable;

    /**
     * Subclasses set this before onResume to get a back arrow on newToolbar; it has effect only
     * when the layout contains a Toolbar with that id.
     */
    protected boolean needBackButton = false;

    //endregion
    private ProductModel sharingItem;
    //region lifecycle method

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the app-wide account is overwritten from the bundle first, so a missing
        // key sets it to null. The subscription is replaced only when a non-null value was stored.
        if (savedInstanceState != null) {
            App.me.setAccount((Account) savedInstanceState.getSerializable(STATE_ACCOUNT));

            if (savedInstanceState.getSerializable(STATE_PLAN) != null) {
                SubscriptionRecord subscription = (SubscriptionRecord) savedInstanceState.getSerializable(STATE_PLAN);
                if (subscription != null) {
                    App.me.setCurrentSubscription(subscription);
                }
            }
        }

        // Everything below runs after super.onCreate, so a subclass that calls super first finds
        // the provider, permission helper, disposables and server task manager ready.
        provider = AndroidLifecycle.createLifecycleProvider(this);
        // Registering here and removing in onDestroy keeps the manager's list limited to
        // activities that are still alive.
        FinishActivityManager.Companion.getShared().addActivity(this);

        rxPermissions = new RxPermissions(this);
        compositeDisposable = new CompositeDisposable();

        // Applied inside onCreate, before subclasses normally call setContentView, so views
        // inflated afterwards pick up the theme style chosen by ColorUtils.
        setTheme(ColorUtils.Companion.getShared().getThemeBaseStyle());

        this.stm = new ServerTaskManager();


        Common.i(this.getClass().getSimpleName() + ": onCreate");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Stores whatever App.me holds at this moment, including null, so the restore in onCreate
        // mirrors the last known state.
        outState.putSerializable(STATE_ACCOUNT, App.me.getAccount());
        outState.putSerializable(STATE_PLAN, App.me.getCurrentSubscription());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {

        Common.i(this.getClass().getSimpleName() + ": onDestroy");

        // The manager is freed before the reference is dropped, so later calls from subclasses see
        // null rather than a freed manager.
        if(this.stm != null){
            this.stm.free();
        }
        this.stm = null;

        // Dismisses a loading dialog that may still be showing, so it does not outlive this
        // activity's window.
        hideLoading();

        if (compositeDisposable != null && !compositeDisposable.isDisposed()) {
            compositeDisposable.dispose();
        }

        FinishActivityManager.Companion.getShared().removeActivity(this);

        super.onDestroy();

    }

    @Override
    protected void onRestart() {
        Common.i(this.getClass().getSimpleName() + ": onRestart");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        Common.i(this.getClass().getSimpleName() + ": onResume");
        super.onResume();


        // Colours are reapplied on every resume, so a theme change made on another screen shows up
        // when the user returns here.
        AppUtils.Companion.getShared().setStatusBarColor(this, ColorUtils.Companion.getShared().getThemePrimaryColorIds());
        // A view with this id gets the theme's primary colour as its background only if it is an
        // NToolbar; views of other types are left alone.
        View toolbarView = this.findViewById(com.stripe.android.payments.R.id.toolbar);
        if (toolbarView != null && toolbarView instanceof NToolbar) {
            toolbarView.setBackgroundColor(ColorUtils.Companion.getShared().queryThemePrimaryColor(this));
        }

        // newToolbar has to become the support action bar first, because newToolbarSetupBack turns
        // on home-as-up through getSupportActionBar.
        View superToolbarView = this.findViewById(R.id.newToolbar);
        if (superToolbarView != null && superToolbarView instanceof Toolbar) {
            setSupportActionBar((Toolbar) superToolbarView);

            if (needBackButton) {
                newToolbarSetupBack();
            }
        }
    }

    @Override
    protected void onPause() {
        Common.i(this.getClass().getSimpleName() + ": onPause");
        // Hides the soft keyboard before the activity leaves the foreground.
        hideKB();
        super.onPause();
    }

    @Override
    protected void onStart() {
        Common.i(this.getClass().getSimpleName() + ": onStart");
        // Each screen reports its class simple name as the screen name on every start, including
        // returns from the background.
        GoogleAnalyticsHelper.trackScreen(this.getClass().getSimpleName());
        super.onStart();
    }

    @Override
    protected void onStop() {
        Common.i(this.getClass().getSimpleName() + ": onStop");
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Both branches act only on RESULT_OK, and data is read without a null check, so the
        // picker has to return an intent when it succeeds. The chosen FAB string becomes
        // finalContent and the share runs with the FAB flag set to true.
        if (requestCode == RESULT_SELECTED_FAB &&
                resultCode == Activity.RESULT_OK) {
            String fab = data.getStringExtra(ProductFABListNewActivity.Companion.getEXTRA_SELECTED_PRODUCT_FAB());
            try {
                showShareProductTextDialog(sharingItem, fab, true);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if (requestCode == RESULT_SELECTED_FAB_FOR_WHATSAPP &&
                resultCode == Activity.RESULT_OK) {
            String fab = data.getStringExtra(ProductFABListNewActivity.Companion.getEXTRA_SELECTED_PRODUCT_FAB());
            showShareToWhatsappDialog(sharingItem, fab, true);
        }
    }

    //endregion

    //region override method

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation goes through the back handling, so the toolbar arrow behaves like the
        // system back key.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    public Resources getResources() {
        // Every lookup through getResources, including the theme colour calls in this class,
        // receives the Res wrapper around the base resources.
        if (res == null) {
            res = new Res(this, super.getResources());
        }

        return res;
    }

    //endregion

    //region toolbar visible manage

    public void newToolbarSetupBack() {

        // Returns without changes on screens that have no newToolbar. onResume calls this only
        // after setSupportActionBar has used the same view.
        Toolbar toolbar = this.findViewById(R.id.newToolbar);
        if (toolbar == null) {
            return;
        }

        toolbar.setNavigationIcon(R.drawable.as_btn_hdr_back);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    //endregion

    //region utils method

    /**
     * Show short toast with message using resId
     *
     * @param resId  String Res ID
     */
    protected void showToast(int resId) {

        // Resolves the string id and passes it to the String overload, so both overloads show a
        // LENGTH_SHORT toast.
        this.showToast(getString(resId));
    }

    /**
     * Show short toast with custom message
     *
     * @param message Custom String Message
     */
    protected void showToast(String message) {

        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Show loading with circle animation
     */
    public void showLoading() {

        // The first call builds a non-cancelable, indeterminate dialog. Later calls show the same
        // instance again, so repeated show and hide pairs reuse one dialog.
        if (this.loadingDialog == null) {
            this.loadingDialog = new MaterialDialog.Builder(this)
                    .content(R.string.TXT_APP_Loading)
                    .progress(true, 0)
                    .widgetColor(getResources().getColor(R.color.COLOR_Theme_Green))
                    .cancelable(false)
                    .progressIndeterminateStyle(false)
                    .build();
        }

        this.loadingDialog.show();
    }

    /**
     * Hide loading ciricle animation
     */
    public void hideLoading() {

        // Does nothing if showLoading was never called, which lets onDestroy call it in every
        // case.
        if (this.loadingDialog != null) {
            this.loadingDialog.dismiss();
        }
    }

    public void showMessageDialog(int res) {

        showMessageDialog(getString(res), false);
    }

    public void showMsgAndFinishActivity(int res) {

        // Same popup as showMessageDialog, but pressing OK also finishes the activity.
        showMessageDialog(getString(res), true);
    }

    public void showMessageDialog(CharSequence res) {

        showMessageDialog(res, false);
    }

    /**
     * Show a popup dialog with OK button
     *
     * @param content Content String
     */
    private void showMessageDialog(final CharSequence content, final boolean isFinishActivity) {

        // Has only an OK button. When isFinishActivity is true, OK first dismisses the popup and
        // then finishes this activity.
        new MaterialDialog.Builder(this)
                .contentColor(ContextCompat.getColor(this, R.color.COLOR_Text_Grey))
                .positiveText(R.string.TXT_APP_Ok)
                .positiveColor(getResources().getColor(R.color.COLOR_Theme_Green))
                .onPositive((dialog, which) -> {
                    dialog.dismiss();
                    if (isFinishActivity) {
                        finish();
                    }
                })
                .content(content)
                .show();
    }

    /**
     * The OK callback receives null as its View, because no view click triggers it; Cancel only
     * dismisses. Here the OK colour follows the current theme, while the overloads with a title
     * use the fixed green.
     */
    public void showMessageDialog(int btnOkRes, int btnCancelRes, int messageRes, final View.OnClickListener btnOKCallback) {

        new MaterialDialog.Builder(this)
                .contentColor(ColorUtils.Companion.getShared().getColor(this, R.color.COLOR_Text_Grey))
                .positiveText(btnOkRes)
                .positiveColor(ColorUtils.Companion.getShared().queryThemePrimaryColor(this))
                .negativeColor(ColorUtils.Companion.getShared().getColor(this, R.color.COLOR_Disable_Grey))
                .onPositive((dialog, which) -> {
                    dialog.dismiss();
                    if (btnOKCallback != null) {
                        btnOKCallback.onClick(null);
                    }
                })
                .negativeText(btnCancelRes)
                .onNegative((dialog, which) -> dialog.dismiss())
                .content(messageRes)
                .show();
    }

    /**
     * Same as the previous overload, plus a title resource; OK and Cancel use the fixed green and
     * grey colours.
     */
    public void showMessageDialog(int btnOkRes, int btnCancelRes, int messageRes, int title, final View.OnClickListener btnOKCallback) {

        new MaterialDialog.Builder(this)
                .title(title)
                .contentColor(ContextCompat.getColor(this, R.color.COLOR_Text_Grey))
                .positiveText(btnOkRes)
                .positiveColor(getResources().getColor(R.color.COLOR_Theme_Green))
                .negativeColor(getResources().getColor(R.color.COLOR_Disable_Grey))
                .onPositive((dialog, which) -> {
                    dialog.dismiss();
                    if (btnOKCallback != null) {
                        btnOKCallback.onClick(null);
                    }
                })
                .negativeText(btnCancelRes)
                .onNegative((dialog, which) -> dialog.dismiss())
                .content(messageRes)
                .show();
    }

    /**
     * Same as the overload above, but takes the message as a String instead of a resource id.
     */
    public void showMessageDialog(int btnOkRes, int btnCancelRes, String messageRes, int title, final View.OnClickListener btnOKCallback) {

        new MaterialDialog.Builder(this)
                .title(title)
                .contentColor(ContextCompat.getColor(this, R.color.COLOR_Text_Grey))
                .positiveText(btnOkRes)
                .positiveColor(getResources().getColor(R.color.COLOR_Theme_Green))
                .negativeColor(getResources().getColor(R.color.COLOR_Disable_Grey))
                .onPositive((dialog, which) -> {
                    dialog.dismiss();
                    if (btnOKCallback != null) {
                        btnOKCallback.onClick(null);
                    }
                })
                .negativeText(btnCancelRes)
                .onNegative((dialog, which) -> dialog.dismiss())
                .content(messageRes)
                .show();
    }

    /**
     * Show dialog with yes/no option
     *
     * @param content  Dialog Content String
     * @param finishActivity finish the activity when No is pressed
     */
    public void showConfirmDialog(final String content, final boolean finishActivity, final View.OnClickListener okBtnCallback) {

        // Yes dismisses and then runs okBtnCallback with a null view. No dismisses and finishes
        // the activity when finishActivity is true.
        new MaterialDialog.Builder(this)
                .positiveText(R.string.TXT_APP_Yes)
                .negativeText(R.string.TXT_APP_No)
                .positiveColor(getResources().getColor(R.color.COLOR_Theme_Green))
                .negativeColor(getResources().getColor(R.color.COLOR_Disable_Grey))
                .onPositive((dialog, which) -> {
                    dialog.dismiss();
                    if (okBtnCallback != null) {
                        okBtnCallback.onClick(null);
                    }
                })
                .onNegative((dialog, which) -> {
                    dialog.dismiss();
                    if (finishActivity) {
                        finish();
                    }
                })
                .content(content)
                .show();
    }

    public void showConfirmDialog(final String content, final boolean finishActivity, final boolean cancelTouch, final View.OnClickListener okBtnCallback) {

        // cancelTouch controls both back-key dismissal and outside-touch dismissal; passing false
        // forces the user to press one of the buttons.
        new MaterialDialog.Builder(this)
                .positiveText(R.string.TXT_APP_Yes)
                .negativeText(R.string.TXT_APP_No)
                .cancelable(cancelTouch)
                .canceledOnTouchOutside(cancelTouch)
                .positiveColor(getResources().getColor(R.color.COLOR_Theme_Green))
                .negativeColor(getResources().getColor(R.color.COLOR_Disable_Grey))
                .onPositive((dialog, which) -> {
                    dialog.dismiss();
                    if (okBtnCallback != null) {
                        okBtnCallback.onClick(null);
                    }
                })
                .onNegative((dialog, which) -> {
                    dialog.dismiss();
                    if (okBtnCallback != null) {
                        okBtnCallback.onClick(null);
                    }
                })
                .content(content)
                .show();
    }

    public void showConfirmDeleteDialog(String content, View.OnClickListener okBtnCallback) {

        // A delete confirmation never finishes the activity when the user answers No.
        this.showConfirmDialog(content, false, okBtnCallback);
    }

    public void showConfirmSaveChangesDialog(String content, View.OnClickListener okBtnCallback) {

        // Here answering No closes the screen, while Yes runs the callback.
        this.showConfirmDialog(content, true, okBtnCallback);
    }

    public void showConfirmSaveChangesDialog(int content, final View.OnClickListener okBtnCallback) {

        // Resource-id form of the overload above; it resolves the string and behaves the same way.
        this.showConfirmDialog(getString(content), true, okBtnCallback);
    }

    public void showLockerHintDialog(String content, final View.OnClickListener okBtnCallback) {

        // Agree dismisses and then runs the callback; No only dismisses.
        new MaterialDialog.Builder(this)
                .positiveText(R.string.TXT_I_Agree)
                .negativeText(R.string.TXT_APP_No)
                .onPositive((dialog, which) -> {
                    dialog.dismiss();
                    if (okBtnCallback != null) {
                        okBtnCallback.onClick(null);
                    }
                })
                .onNegative((dialog, which) -> dialog.dismiss())
                .content(content)
                .show();
    }

    public void showNetworkErrorDialog() {

        // Network and server errors use the plain OK popup and leave the activity open.
        this.showMessageDialog(getString(R.string.TXT_APP_Error_Network), false);
    }

    public void showServerErrorDialog() {

        this.showMessageDialog(getString(R.string.TXT_APP_Error_Server), false);
    }

    public void showTakePhotoDialog(final View.OnClickListener fromCameraCallback, final View.OnClickListener fromAblumCallback) {

        // Item 0 runs the camera callback and item 1 runs the album callback. Neither is
        // null-checked, so callers must pass both; the dialog is dismissed after the callback
        // returns.
        new MaterialDialog.Builder(this)
                .title(R.string.TXT_STORE_Change_Store_Logo)
                .negativeText(R.string.TXT_APP_Cancel)
                .onNegative((dialog, which) -> dialog.dismiss())
                .items(getString(R.string.TXT_APP_From_Camera), getString(R.string.TXT_APP_From_Album))
                .itemsCallback((dialog, itemView, position, text) -> {
                    if (position == 0) {
                        fromCameraCallback.onClick(null);
                    } else if (position == 1) {
                        fromAblumCallback.onClick(null);
                    }

                    dialog.dismiss();
                }).show();
    }

    /**
     * Thin wrappers that let callers toggle the refresh spinner through the activity.
     */
    public void showRefreshing(final ColorfulSwipeRefreshLayout refreshLayout) {

        refreshLayout.setRefreshing(true);
    }

    public void hideRefreshing(final ColorfulSwipeRefreshLayout refreshLayout) {

        refreshLayout.setRefreshing(false);
    }

    protected void hideKB() {

        // Check if no view has focus:
        if (this.getCurrentFocus() != null) {
            // The focus check above is needed because hiding the keyboard uses the window token of
            // the focused view.
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Gives lambdas and inner classes in subclasses a way to reach this activity as an Activity.
     */
    protected Activity me() {
        return this;
    }

    //endregion

    //region GA tracking / sharing dialog

    public void showShareDialog(final ProductModel item) {

        // The list positions are 0 for share link, 1 for WhatsApp and 2 for open link, and the
        // Cancel text sits on the positive button. Outside taps do not close the dialog.
        MaterialDialog sharingDialog = new MaterialDialog.Builder(this)
                .title(item.getItemTitle())
                .canceledOnTouchOutside(false)
                .items(getString(R.string.TXT_ITEM_Item_share_link), getString(R.string.TXT_ITEM_Item_share_product_to_whatsapp), getString(R.string.TXT_ITEM_Item_open_link))
                .positiveColor(ContextCompat.getColor(this, R.color.COLOR_Theme_Green))
                .positiveText(R.string.TXT_APP_Cancel)
                .onPositive(((dialog, which) -> {
                    dialog.dismiss();
                }))
                .itemsCallback ((dialog, itemView, position, text) -> {
                    // With FAB entries, the product is kept in sharingItem and the picker is
                    // opened in select mode; the share continues in onActivityResult under
                    // RESULT_SELECTED_FAB. Without them, the product's share text is shared at
                    // once with the FAB flag set to false.
                    if (position == 0) {
                        if (item.getFabs().size() > 0) {
                            sharingItem = item;
                            Intent intent = new Intent(this, ProductFABListNewActivity.class);
                            intent.putExtra(ProductFABListNewActivity.Companion.getEXTRA_PRODUCT_ID(), item.getItemId());
                            intent.putStringArrayListExtra(ProductFABListNewActivity.Companion.getEXTRA_PRODUCT_FAB_LIST(), item.getFabs());
                            intent.putExtra(ProductFABListNewActivity.Companion.getEXTRA_IS_SELECT_FAB(), true);
                            startActivityForResult(intent, RESULT_SELECTED_FAB);
                        } else {
                            try {
                                showShareProductTextDialog(item, item.getItemShareText(), false);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (position == 2) {

                        // Position 2 copies the product URL to the clipboard instead of opening
                        // it. A blank URL stops here, with no toast and no tracking event.
                        if (StringCheckUtils.getInstance().isBlank(item.getItemUrl())) {
                            return;
                        }
                        AppUtils.Companion.getShared().copyText(this, item.getItemUrl());

                        showToast(R.string.TXT_APP_Copied);
                        App.me.trackingEventGA("Item", "Product_tap_share_openbrowser", null);

                    } else if (position == 1) {
                        // Same picker path as position 0, but the request code sends the result to
                        // the WhatsApp dialog.
                        if (!item.getFabs().isEmpty()) {
                            sharingItem = item;
                            Intent intent = new Intent(this, ProductFABListNewActivity.class);
                            intent.putExtra(ProductFABListNewActivity.Companion.getEXTRA_PRODUCT_ID(), item.getItemId());
                            intent.putStringArrayListExtra(ProductFABListNewActivity.Companion.getEXTRA_PRODUCT_FAB_LIST(), item.getFabs());
                            intent.putExtra(ProductFABListNewActivity.Companion.getEXTRA_IS_SELECT_FAB(), true);
                            startActivityForResult(intent, RESULT_SELECTED_FAB_FOR_WHATSAPP);
                        } else {
                            showShareToWhatsappDialog(item, item.getItemShareText(), false);
                        }
                    }
                }).build();

        // The title view exists only after build, so the two-line limit with an ellipsis is set
        // between build and show.
        sharingDialog.getTitleView().setMaxLines(2);
        sharingDialog.getTitleView().setEllipsize(TextUtils.TruncateAt.END);
        sharingDialog.show();
    }

    /**
     * Fills the account's share template and opens the system share chooser. With isShareByFAB
     * true, the FAB template gets the keys fab and item_url; otherwise the product template gets
     * currency, price, item_title, item_description and item_url. A blank template returns before
     * anything is copied, shared or tracked.
     */
    private void showShareProductTextDialog(ProductModel item, String finalContent, Boolean isShareByFAB) throws UnsupportedEncodingException {
        String content;
        if (isShareByFAB) {

            if (StringCheckUtils.getInstance().isBlank(App.me.getAccount().getShareProductFABText())) {
                return;
            }

            HashMap<String, String> values = new HashMap<>();
            values.put("fab", finalContent);
            values.put("item_url", item.getItemUrl());

            content = StringExtensionKt.inject(App.me.getAccount().getShareProductFABText(), values);
        } else {
            if (StringCheckUtils.getInstance().isBlank(App.me.getAccount().getShareProductText())) {
                return;
            }

            HashMap<String, String> values = new HashMap<>();
            values.put("currency", item.getItemCurrency());
            values.put("price", item.getItemSharePrice());
            values.put("item_title", item.getItemTitle());
            values.put("item_description", item.getItemDescription());
            values.put("item_url", item.getItemUrl());

            content = StringExtensionKt.inject(App.me.getAccount().getShareProductText(), values);
        }

        // The clipboard receives finalContent URL-encoded as UTF-8, not the filled template; for
        // example, a FAB text "a b" is copied as "a+b". The chooser gets finalContent as the
        // subject and the filled template as the body.
        AppUtils.Companion.getShared().copyText(this, URLEncoder.encode(finalContent, "UTF-8"));

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, finalContent);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, content);

        startActivity(Intent.createChooser(sharingIntent, item.getItemTitle()));


        // Enterprise users log one event per group, with the group and the product title in the
        // action name; other users log one generic event. A second event follows in both cases,
        // carrying user id, item id and url as HashMap.toString text, whose key order is not
        // fixed.
        if (App.me.isEnterpriseUser()) {
            for (String group : App.me.getAccount().getGroups()) {
                App.me.trackingEventGA("Item", "ShareSingleProductLink_" + group + "_" + item.getItemTitle(), null);
            }
        } else {
            App.me.trackingEventGA("Item", "ShareSingleProductLink", null);
        }
        HashMap<String, String> eventValue = new HashMap<>();
        eventValue.put("userid", App.me.getAccount().getStoreUsername());
        eventValue.put("itemid", item.getItemId());
        eventValue.put("url", item.getItemUrl());

        App.me.trackingEventGA("HomeItem_share_link", "HomeItem_share_link", eventValue.toString());
    }

    /**
     * Builds the same template text as showShareProductTextDialog, with the same keys and the same
     * early return on a blank template, but sends it through WhatsApp instead of the system
     * chooser.
     */
    private void showShareToWhatsappDialog(final ProductModel item, final String finalContent, Boolean isShareByFab) {

        String content;
        if (isShareByFab) {

            if (StringCheckUtils.getInstance().isBlank(App.me.getAccount().getShareProductFABText())) {
                return;
            }

            HashMap<String, String> values = new HashMap<>();
            values.put("fab", finalContent);
            values.put("item_url", item.getItemUrl());

            content = StringExtensionKt.inject(App.me.getAccount().getShareProductFABText(), values);
        } else {
            if (StringCheckUtils.getInstance().isBlank(App.me.getAccount().getShareProductText())) {
                return;
            }

            HashMap<String, String> values = new HashMap<>();
            values.put("currency", item.getItemCurrency());
            values.put("price", item.getItemSharePrice());
            values.put("item_title", item.getItemTitle());
            values.put("item_description", item.getItemDescription());
            values.put("item_url", item.getItemUrl());

            content = StringExtensionKt.inject(App.me.getAccount().getShareProductText(), values);
        }

        // The dialog receives finalContent followed by a newline and the product URL, while the
        // link opened after a phone is chosen carries the filled template instead.
        String whatsAppContent = finalContent + "\n" + item.getItemUrl();
        // Copied into a final local because content is assigned in two branches, and the lambda
        // below can only capture an effectively final variable.
        String finalContent1 = content;

        ShareWhatsAppDialog.INSTANCE.createWhatsAppDialog(
                this,
                App.me.getAccount().getCountryCode(),
                whatsAppContent,
                phone -> {
                    if (App.me.isEnterpriseUser()) {
                        for (String group : App.me.getAccount().getGroups()) {
                            App.me.trackingEventGA("Item", "ShareProductLinkToWA_" + group, phone + "," + item.getItemTitle());
                        }
                    } else {
                        App.me.trackingEventGA("Item", "ShareProductLinkToWA", "");
                    }

                    try {
                        String whatsappUrl = "https://wa.me/" + phone + "?text=" +
                                URLEncoder.encode(finalContent1, "UTF-8");
                        OpenUrlUtils.Companion.getShared().openBrowser(whatsappUrl);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
        ).show();
    }

    //endregion
}
