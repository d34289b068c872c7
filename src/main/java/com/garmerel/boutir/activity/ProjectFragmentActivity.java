/*
 * Abstract base for fragment screens that adds shared behaviour: theme and status-bar colour from
 * ColorUtils, screen tracking on start, a wrapped Resources object, a reusable loading dialog and
 * simple message dialogs. It also saves the account and subscription held by App.me into the
 * instance state and writes them back when the screen is recreated, before any subclass setup that
 * follows super.onCreate.
 */
package com.garmerel.boutir.activity;

import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garmerel.boutir.R;
import com.garmerel.boutir.Res;
import com.garmerel.boutir.activity.base.BaseFragmentActivity;
import com.garmerel.boutir.activity.store.models.Account;
import com.garmerel.boutir.app.App;
import com.garmerel.boutir.app.GoogleAnalyticsHelper;
import com.garmerel.boutir.model.SubscriptionRecord;
import com.garmerel.boutir.utils.AppUtils;
import com.garmerel.boutir.utils.ColorUtils;

abstract public class ProjectFragmentActivity extends BaseFragmentActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Read only in onCreate, so a subclass must set it to false before calling super.onCreate to
     * hide the action bar.
     */
    public boolean needActionBar = true;
    private Res res;

    /**
     * Bundle keys for the account and subscription written in onSaveInstanceState and read in
     * restore.
     */
    public static final String STATE_ACCOUNT = "STATE_ACCOUNT";
    public static final String STATE_PLAN = "STATE_PLAN";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!needActionBar) {
            if (getSupportActionBar() != null)
                getSupportActionBar().hide();
        }

        // The theme is applied after super.onCreate and before any content view a subclass sets
        // afterwards.
        setTheme(ColorUtils.Companion.getShared().getThemeBaseStyle());

        // Puts the saved account and subscription back on App.me before subclass code that depends
        // on them runs.
        restore(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each screen is tracked by its simple class name every time it starts.
        GoogleAnalyticsHelper.trackScreen(getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        AppUtils.Companion.getShared().setStatusBarColor(this,ColorUtils.Companion.getShared().getThemePrimaryColorIds());

    }

    @Override
    public Resources getResources() {
        // The wrapper is built on the first call and cached; every later lookup, including the
        // loading dialog's colour, goes through it.
        if (res == null) {
            res = new Res(this, super.getResources());
        }
        return res;
    }

    private MaterialDialog loadingDialog;

    @Override
    public void showLoading() {
        // The dialog is built once and reused, so repeated showLoading calls show the same
        // instance.
        if (loadingDialog == null) {
            loadingDialog = new MaterialDialog.Builder(this)
                    .content(R.string.TXT_APP_Loading)
                    .widgetColor(getResources().getColor(R.color.COLOR_Theme_Green))
                    .progress(true, 0)
                    .progressIndeterminateStyle(false)
                    .build();
        }
        loadingDialog.show();
    }

    @Override
    public void hideLoading() {
        // Does nothing if no loading dialog has been built yet.
        if (loadingDialog != null)
            loadingDialog.dismiss();
    }

    protected void showMsg(String msg) {
        showMessageDialog(msg);
    }

    @Override
    protected void showMsg(int iid) {
        showMessageDialog(getString(iid));
    }

    /**
     * Each call builds a new dialog with a single OK button that dismisses it.
     */
    public void showMessageDialog(String msg) {
        new MaterialDialog.Builder(this)
                .contentColor(ContextCompat.getColor(this, R.color.COLOR_Text_Grey))
                .positiveText(R.string.TXT_APP_Ok)
                .onPositive((dialog, which) -> {
                    dialog.dismiss();
                })
                .content(msg)
                .show();
    }

    public int getScreenWidthInPx() {
        // Returns the default display's width in pixels, as reported by Display.getSize.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the current global account and subscription so restore can put them back on
        // recreation.
        outState.putSerializable(STATE_ACCOUNT, App.me.getAccount());
        outState.putSerializable(STATE_PLAN, App.me.getCurrentSubscription());
        super.onSaveInstanceState(outState);
    }

    private void restore(Bundle savedInstanceState) {
        // Acts only on recreation; on first launch the bundle is null and App.me is left
        // untouched.
        if (savedInstanceState != null) {
            App.me.setAccount((Account) savedInstanceState.getSerializable(STATE_ACCOUNT));
            App.me.setCurrentSubscription((SubscriptionRecord) savedInstanceState.getSerializable(STATE_PLAN));
        }
    }
}
