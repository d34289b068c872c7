/*
 * Gives each screen its own ServerTaskManager and keeps the screen registered with
 * FinishActivityManager from onCreate until onDestroy. Subclasses supply the loading indicator and
 * the messages. onDestroy calls hideLoading, so a subclass's hideLoading must work even when
 * nothing is showing.
 */
package com.garmerel.boutir.activity.base;

import android.content.Context;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

import com.garmerel.boutir.manager.FinishActivityManager;
import com.garmerel.boutir.util.Common;
import com.garmerel.boutir.util.network.ServerTaskManager;

/**
 * Base of the older fragment-hosting screens (ProjectFragmentActivity). It owns stm, registers the
 * screen with FinishActivityManager, and leaves the loading dialog and messages to subclasses.
 */
public abstract class BaseFragmentActivity extends AppCompatActivity {

    protected ServerTaskManager stm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FinishActivityManager.Companion.getShared().addActivity(this);
        stm = new ServerTaskManager();
        Common.i(getClass().getSimpleName() + ": onCreate");
    }

    @Override
    protected void onDestroy() {
        // stm is freed and then nulled before the screen unregisters, so any use of stm after
        // onDestroy finds null.
        if (stm != null) {
            stm.free();
        }
        stm = null;
        hideLoading();
        FinishActivityManager.Companion.getShared().removeActivity(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The soft keyboard is hidden each time the screen leaves the foreground, before the
        // platform pause runs.
        hideKB();
        super.onPause();
    }

    public abstract void showLoading();

    public abstract void hideLoading();

    protected abstract void showMsg(int iid);

    protected void hideKB() {
        // With no focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
