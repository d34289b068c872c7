/*
 * Shows a subscription checkout page in a WebView and reports the outcome as the activity result.
 * The URL comes from the intent built by createIntent. The page loads with JavaScript enabled
 * while a non-cancelable loading dialog is shown, and the dialog is hidden once a page on a PayPal
 * host finishes loading. The WebViewClient intercepts navigation to the success and cancel marker
 * URLs, sets RESULT_OK or RESULT_CANCELED, logs analytics events and closes the screen. SSL errors
 * are left to the user through a dialog that either proceeds with the load or cancels it.
 */
package com.garmerel.boutir.activity.subscription;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garmerel.boutir.R;
import com.garmerel.boutir.app.App;
import com.garmerel.boutir.manager.BranchIOManager;
import com.garmerel.boutir.manager.TrackingKeyType;
import com.garmerel.boutir.util.Common;
import com.garmerel.boutir.utils.ColorUtils;
import com.garmerel.boutir.utils.LanguageUtil;

public class SubscriptionCheckoutActivity extends AppCompatActivity {

    /**
     * Stores the URL under the same key that onCreate reads back.
     */
    public static Intent createIntent(Activity activity, String checkoutUrl) {
        Intent intent = new Intent(activity, SubscriptionCheckoutActivity.class);
        intent.putExtra("checkoutUrl", checkoutUrl);
        return intent;
    }

    WebView webView;
    private MaterialDialog loadingDialog;

    /**
     * One client handles navigation, page completion and SSL errors for the checkout page.
     */
    WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Common.d("shouldOverrideUrlLoading: " + url);

            if (url.startsWith("http://success")) {
                setResult(RESULT_OK);
                finish();
                App.me.trackingEventGA("SubscriptionCheckout_checkout_success", "SubscriptionCheckout_checkout_success", null);
                BranchIOManager.Companion.getShared().trackingBranchEvent(TrackingKeyType.tab_subscription_paid.name(), App.me.getTrackingParams(), null, SubscriptionCheckoutActivity.this);
                return true;

            } else if (url.startsWith("http://cancel")) {
                setResult(RESULT_CANCELED);
                BranchIOManager.Companion.getShared().trackingBranchEvent(TrackingKeyType.tab_subscription_cancel.name(), App.me.getTrackingParams(), null, SubscriptionCheckoutActivity.this);
                App.me.trackingEventGA("SubscriptionCheckout_tap_cancelled", "SubscriptionCheckout_tap_cancelled", null);
                finish();
                return true;
            }

            // Every other URL gets the default WebViewClient handling.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Only these two hosts end the loading state; when any other page finishes, such as an
            // intermediate redirect, the dialog stays up.
            if (url.startsWith("https://www.sandbox.paypal.com") || url.startsWith("https://www.paypal.com")) {
                hideLoading();
            }
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(SubscriptionCheckoutActivity.this);
            String message = getString(R.string.TXT_WebView_SSL_Cert_Error_Handle_Prompt_Title);
            // Four known error codes get a specific message; any other code keeps the generic
            // title text as the message.
            switch (error.getPrimaryError()) {
                case SslError.SSL_UNTRUSTED:
                    message = getString(R.string.TXT_WebView_SSL_Cert_Error_Prompt_NotTrusted);
                    break;
                case SslError.SSL_EXPIRED:
                    message = getString(R.string.TXT_WebView_SSL_Cert_Error_Prompt_Expired);
                    break;
                case SslError.SSL_IDMISMATCH:
                    message = getString(R.string.TXT_WebView_SSL_Cert_Error_Prompt_Mismatch);
                    break;
                case SslError.SSL_NOTYETVALID:
                    message = getString(R.string.TXT_WebView_SSL_Cert_Error_Prompt_Not_Yet_Valid);
                    break;
            }
            // The "continue anyway" text is appended directly, with no separator added.
            String errorMsg =  message + getString(R.string.TXT_WebView_SSL_Cert_Error_Coutinue_Anyway_Title);

            builder.title(R.string.TXT_WebView_SSL_Cert_Error_Handle_Prompt_Title);
            builder.content(errorMsg);
            builder.positiveColor(ColorUtils.Companion.getShared().queryThemePrimaryColor(SubscriptionCheckoutActivity.this));
            builder.negativeColor(ColorUtils.Companion.getShared().getColor(SubscriptionCheckoutActivity.this, R.color.COLOR_Disable_Grey));
            builder.contentColor(ColorUtils.Companion.getShared().getColor(SubscriptionCheckoutActivity.this, R.color.COLOR_Text_Grey));
            builder.positiveText(R.string.TXT_APP_Continue);
            builder.negativeText(R.string.TXT_APP_Cancel);
            // Each button dismisses the dialog before telling the handler to go on with the load
            // or stop it.
            builder.onPositive((dialog,which) -> {
                    dialog.dismiss();
                    handler.proceed();
            });
            builder.onNegative((dialog,which) -> {
                dialog.dismiss();
                handler.cancel();
            });
            builder
                    .build()
                    .show();
        }
    };

    /**
     * A plain chrome client with default behaviour.
     */
    WebChromeClient webChromeClient = new WebChromeClient();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.me.trackingEventGA("SubscriptionCheckout_open", "SubscriptionCheckout_open", null);
        
        setContentView(R.layout.activity_subscription_checkout);
        webView = findViewById(R.id.web_view);

        String checkoutUrl = getIntent().getStringExtra("checkoutUrl");
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
        // JavaScript is turned on before the URL is loaded, so it applies to the first page.
        webView.getSettings().setJavaScriptEnabled(true);

        webView.loadUrl(checkoutUrl);

        // The dialog appears after loading starts and cannot be cancelled, so it stays until a
        // PayPal page finishes or the screen closes.
        showLoading();
    }

    /**
     * Builds the dialog lazily on the first call and reuses it on later calls.
     */
    public void showLoading() {
        if (loadingDialog == null) {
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
        // Does nothing if showLoading never ran.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // The back button counts as cancelling and logs the same Branch cancel event as the cancel
        // marker URL.
        super.onBackPressed();
        setResult(RESULT_CANCELED);
        BranchIOManager.Companion.getShared().trackingBranchEvent(TrackingKeyType.tab_subscription_cancel.name(), App.me.getTrackingParams(), null, this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context before it is attached, so strings and resources resolve in the app's
        // chosen language.
        newBase = LanguageUtil.INSTANCE.updateLanguage(newBase);
        super.attachBaseContext(newBase);
    }
}
