/*
 * Runs the Stripe account-connection web flow in a WebView started at the URL passed in EXTRA_URL.
 * Page loads drive a shared loading dialog. Certificate errors are put to the user, who chooses to
 * continue or cancel. When the WebView is sent to an address that starts with App's
 * STRIPE_CONNECT_URL, the redirect is handled in the app. An "error" in the address closes the
 * screen. Otherwise the state, scope and code query values go to getStripeEmail, then the store
 * details are reloaded. On success, and when the user leaves by a back path, a sticky
 * StorePaymentSettingUpdate for Stripe is posted so other screens can refresh.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.option;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garmerel.boutir.R;
import com.garmerel.boutir.activity.store.deliveryPayment.PaymentType;
import com.garmerel.boutir.activity.store.models.Account;
import com.garmerel.boutir.app.App;
import com.garmerel.boutir.app.EventConstantForStore;
import com.garmerel.boutir.data.DataCallback;
import com.garmerel.boutir.data.DataManager;
import com.garmerel.boutir.data.model.ApiResponse;
import com.garmerel.boutir.data.param.StripeParams;
import com.garmerel.boutir.utils.ColorUtils;
import com.garmerel.boutir.utils.LanguageUtil;
import com.garmerel.boutir.utils.UrlUtils;
import com.garmerel.boutir.widget.NToolbar;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;

public class ConnectStripeOptionActivity extends AppCompatActivity {
    /**
     * Intent extra key for the first page the WebView loads.
     */
    public static final String EXTRA_URL = "URL";

    NToolbar toolbar;
    LinearLayout background;
    WebView webView;
    /**
     * Built lazily on first use and reused, so repeated page starts show the same dialog instead
     * of stacking new ones.
     */
    private MaterialDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_stripe);
        init();
        initEvent();
    }

    @Override
    protected void onDestroy() {
        // The WebView is taken out of its parent before it is stopped, cleared and destroyed,
        // since destroy() is meant for a WebView no longer attached to the view tree. All of this
        // runs before super.onDestroy.
        if (webView != null) {
            ViewParent parent = webView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(webView);
            }
            webView.stopLoading();
            webView.getSettings().setJavaScriptEnabled(false);
            webView.clearHistory();
            webView.clearView();
            webView.removeAllViews();
            webView.destroy();
        }

        super.onDestroy();
    }

    private void init() {

        toolbar = (NToolbar) findViewById(R.id.toolbar);
        background = (LinearLayout) findViewById(R.id.background);
        webView = (WebView) findViewById(R.id.webView);

        setSupportActionBar(toolbar);

        if (App.me.isEnterpriseUser()) {
            initForEnterpriseUser();
        }

        String url = getIntent().getStringExtra(EXTRA_URL);
        // Settings are applied right after the load call on the same thread. JavaScript is enabled
        // for the pages in the flow, and overview mode fits wide pages to the screen.
        webView.loadUrl(url);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.getSettings().setLoadWithOverviewMode(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each page start shows the dialog and each finish hides it. During a chain of
                // redirects it can be shown several times, but only one dialog exists.
                super.onPageStarted(view, url, favicon);
                showLoading();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                hideLoading();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // A prefix match, so the return address can carry any query string. A URL
                // containing "error" anywhere, such as "...?error=access_denied", closes the
                // screen through onBackPressed, which also posts the update event.
                if (url.startsWith(App.Companion.getSTRIPE_CONNECT_URL())) {

                    if (url.contains("error")) {

                        onBackPressed();
                        return super.shouldOverrideUrlLoading(view, url);

                    } else {

                        // Pulls each value out of the redirect's query string. For example,
                        // "...?scope=read_write&code=abc&state=xyz" gives scope "read_write", code
                        // "abc" and state "xyz".
                        final StripeParams params = new StripeParams();
                        params.state = UrlUtils.Companion.getShared().getValue(url, "state");
                        params.scope = UrlUtils.Companion.getShared().getValue(url, "scope");
                        params.code = UrlUtils.Companion.getShared().getValue(url, "code");

                        // Two requests in sequence: the store details are fetched only after
                        // getStripeEmail succeeds, and the screen closes only after both succeed.
                        // On any error a dialog is shown and the screen stays open.
                        DataManager.getInstance().getStripeEmail(params, new DataCallback<Void>() {

                            @Override
                            public void onSuccess(Call call, ApiResponse response, Void data) {

                                DataManager.getInstance().getStoreDetails(new DataCallback<Account>() {

                                    @Override
                                    public void onSuccess(Call call, ApiResponse response, Account data) {

                                        notifyDeliveryPaymentOptionUpdated();
                                        finish();
                                    }

                                    @Override
                                    public void onError(Call call, String msg) {

                                        showMessageDialog(msg);
                                    }

                                    @Override
                                    public void onFailure(Call call) {

                                        showNetworkErrorDialog();
                                    }
                                });

                            }

                            @Override
                            public void onError(Call call, String msg) {


                                showMessageDialog(msg);
                            }

                            @Override
                            public void onFailure(Call call) {

                                showNetworkErrorDialog();
                            }
                        });
                    }

                    // Returning true stops the WebView from loading the return address itself,
                    // because the app takes over from this point.
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError ssl) {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(ConnectStripeOptionActivity.this);
                String title = getString(R.string.TXT_WebView_SSL_Cert_Error_Handle_Prompt_Title);
                String type;
                switch (ssl.getPrimaryError()) {
                    case SslError.SSL_NOTYETVALID:
                        String date = getString(R.string.TXT_WebView_SSL_Cert_Error_Prompt_Not_Yet_Valid);
                        title = date;
                        break;
                    case SslError.SSL_EXPIRED:
                        type = getString(R.string.TXT_WebView_SSL_Cert_Error_Prompt_Expired);
                        title = type;
                        break;
                    case SslError.SSL_IDMISMATCH:
                        type = getString(R.string.TXT_WebView_SSL_Cert_Error_Prompt_Mismatch);
                        title = type;
                        break;
                    case SslError.SSL_UNTRUSTED:
                        type = getString(R.string.TXT_WebView_SSL_Cert_Error_Prompt_NotTrusted);
                        title = type;
                        break;
                }
                title = title + getString(R.string.TXT_WebView_SSL_Cert_Error_Coutinue_Anyway_Title);
                builder.title(R.string.TXT_WebView_SSL_Cert_Error_Handle_Prompt_Title);
                builder.content(title);
                builder.positiveColor(ColorUtils.Companion.getShared().queryThemePrimaryColor(ConnectStripeOptionActivity.this));
                builder.negativeColor(ColorUtils.Companion.getShared().getColor(ConnectStripeOptionActivity.this, R.color.COLOR_Disable_Grey));
                builder.contentColor(ColorUtils.Companion.getShared().getColor(ConnectStripeOptionActivity.this, R.color.COLOR_Text_Grey));
                builder.positiveText(R.string.TXT_APP_Continue);
                builder.negativeText(R.string.TXT_APP_Cancel);

                builder.onPositive((dialog, which) -> {
                    dialog.dismiss();
                    handler.proceed();
                });

                builder.onNegative((dialog, which) -> {
                    dialog.dismiss();
                    handler.cancel();
                });

                builder.show();
            }
        });
    }

    private void initForEnterpriseUser() {

        toolbar.setBackgroundColor(getResources().getColor(R.color.COLOR_Theme_Green));
        background.setBackgroundColor(getResources().getColor(R.color.COLOR_Bg));
    }

    private void notifyDeliveryPaymentOptionUpdated() {
        // Posted sticky, so a subscriber that registers after this screen has closed still
        // receives the latest update.
        EventBus.getDefault().postSticky(new EventConstantForStore.StorePaymentSettingUpdate(PaymentType.Stripe));
    }

    private void initEvent() {
        // Unlike the StoreLocation screen, the toolbar's left icon closes immediately with no save
        // prompt and posts the update event.
        toolbar.getLeftIconView().setOnClickListener(view -> {
            finish();
            notifyDeliveryPaymentOptionUpdated();
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        notifyDeliveryPaymentOptionUpdated();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back first steps through the WebView's page history, and leaves the screen only when
        // there is none left. Returning true consumes the key so the activity's default back
        // handling does not run as well.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {

            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                onBackPressed();
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context in the language chosen through LanguageUtil, so resources and
        // dialog text resolve in that language.
        super.attachBaseContext(LanguageUtil.INSTANCE.updateLanguage(newBase));
    }

    public void showLoading() {
        if (loadingDialog == null) {
            // The dialog shows an indeterminate progress indicator and is not cancelable, so the
            // user cannot dismiss it while a page is loading.
            loadingDialog = new MaterialDialog.Builder(this)
                    .content(R.string.TXT_APP_Loading)
                    .progress(true, 0)
                    .widgetColor(ContextCompat.getColor(this, R.color.COLOR_Theme_Green))
                    .cancelable(false)
                    .progressIndeterminateStyle(false)
                    .build();
        }

        loadingDialog.show();
    }

    public void hideLoading() {
        if (loadingDialog != null) loadingDialog.dismiss();
    }

    public void showMessageDialog(CharSequence msg) {
        showMessageDialog(msg, false);
    }

    public void showNetworkErrorDialog() {
        showMessageDialog(getString(R.string.TXT_APP_Error_Network));
    }

    /**
     * When needFinishActivity is true, pressing OK also closes the screen. Otherwise it only
     * dismisses the dialog.
     */
    private void showMessageDialog(CharSequence msg, final boolean needFinishActivity) {
        new MaterialDialog.Builder(this)
                .contentColor(ContextCompat.getColor(this, R.color.COLOR_Text_Grey))
                .positiveText(R.string.TXT_APP_Ok)
                .onPositive((dialog1, which) -> {
                    dialog1.dismiss();
                    if (needFinishActivity) finish();
                })
                .content(msg)
                .show();
    }
}
