/*
 * WebView client that, on a certificate error, asks the user in a dialog whether to continue
 * loading, and keeps each link navigation inside the same WebView. The dialog text starts as the
 * generic prompt title. It is replaced by a reason-specific message for four known error kinds,
 * then a continue-anyway question is appended. The button the user taps decides whether the
 * pending load proceeds or is cancelled. The page start and finish hooks only call through to the
 * base class.
 */
package com.garmerel.boutir.utils

import android.content.Context
import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.afollestad.materialdialogs.MaterialDialog
import com.garmerel.boutir.R

open class MyWebViewClient(private val inputContext: Context) : WebViewClient() {

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {

        val builder = MaterialDialog.Builder(inputContext)
        var description = inputContext.getString(R.string.TXT_WebView_SSL_Cert_Error_Handle_Prompt_Title)
        // Any other error kind keeps the generic title text as the description.
        when (error.primaryError) {
            SslError.SSL_NOTYETVALID -> description = inputContext.getString(R.string.TXT_WebView_SSL_Cert_Error_Prompt_Not_Yet_Valid)
            SslError.SSL_EXPIRED -> description = inputContext.getString(R.string.TXT_WebView_SSL_Cert_Error_Prompt_Expired)
            SslError.SSL_IDMISMATCH -> description = inputContext.getString(R.string.TXT_WebView_SSL_Cert_Error_Prompt_Mismatch)
            SslError.SSL_UNTRUSTED -> description = inputContext.getString(R.string.TXT_WebView_SSL_Cert_Error_Prompt_NotTrusted)
        }
        // The question is appended directly after the reason text, with no separator added here.
        description += inputContext.getString(R.string.TXT_WebView_SSL_Cert_Error_Coutinue_Anyway_Title)
        builder.title(R.string.TXT_WebView_SSL_Cert_Error_Handle_Prompt_Title)
        builder.content(description)
        builder.positiveColor(ColorUtils.shared.queryThemePrimaryColor(inputContext))
        builder.negativeColor(ColorUtils.shared.getColor(inputContext, R.color.COLOR_Disable_Grey))
        builder.contentColor(ColorUtils.shared.getColor(inputContext, R.color.COLOR_Text_Grey))
        builder.positiveText(R.string.TXT_APP_Continue)
        builder.negativeText(R.string.TXT_APP_Cancel)
        // Each button dismisses the dialog and then resolves the handler, so the paused load
        // continues only after the user chooses.
        builder.onPositive { dialog, _ ->
            dialog.dismiss()
            handler.proceed()
        }
        builder.onNegative { dialog, _ ->
            dialog.dismiss()
            handler.cancel()
        }
        builder.show()
    }

    /**
     * Returning true tells WebView that the host handled the navigation, and the host handles it
     * by loading the URL into the same view.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url?.toString() ?: ""
        view?.loadUrl(url)
        return true
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
    }
}
