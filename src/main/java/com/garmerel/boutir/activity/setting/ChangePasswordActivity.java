/*
 * Changes the signed-in user's password: the toolbar's right text view calls save, which checks
 * the three fields locally, hashes the old and new passwords with MD5 and posts them to the
 * change_password endpoint. Success shows a message and closes the screen. Every server error
 * shows the same incorrect-password dialog. Enterprise users get different toolbar and background
 * colours, applied in onCreate before the listeners are set.
 */
package com.garmerel.boutir.activity.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.LinearLayout;

import com.garmerel.boutir.R;
import com.garmerel.boutir.activity.base.BaseActivity;
import com.garmerel.boutir.app.App;
import com.garmerel.boutir.util.MD5;
import com.garmerel.boutir.util.network.RSServerTaskListener;
import com.garmerel.boutir.util.network.ServerTaskManager;
import com.garmerel.boutir.widget.NToolbar;
import com.garmerel.boutir.widget.custom.InfoEditTextView;

import java.util.HashMap;

public class ChangePasswordActivity extends BaseActivity {

    NToolbar toolbar;
    LinearLayout background;
    InfoEditTextView oldPwView, newPwView, confirmPwView;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pw);

        toolbar = (NToolbar) findViewById(R.id.toolbar);
        background = findViewById(R.id.background);
        oldPwView = findViewById(R.id.oldPwView);
        newPwView = findViewById(R.id.newPwView);
        confirmPwView = findViewById(R.id.confirmPwView);

        // Colours are applied after all views are found, because initForEnterpriseUser uses
        // toolbar and background.
        if (App.me.isEnterpriseUser()) {
            initForEnterpriseUser();
        }

        initEvent();
    }

    private void initEvent() {
        toolbar.getLeftIconView().setOnClickListener(it -> finish());

        toolbar.getRightTextView().setOnClickListener(view -> {
            save();
        });
    }

    /**
     * Checks run in the order old, new, confirm, match; the first failure shows its dialog and
     * returns, so one tap gives at most one message. Each field needs at least six characters, so
     * a five-character old password fails the first check even when the other fields are fine.
     */
    private void save() {
        String oldPass = oldPwView.getContent();
        String oldPassMd5 = MD5.getMD5(oldPass);

        String newPass = newPwView.getContent();
        String newPassMd5 = MD5.getMD5(newPass);

        String newPassMatch = confirmPwView.getContent();

        if (TextUtils.isEmpty(oldPass) || oldPass.length() < 6) {
            showMessageDialog(getString(R.string.TXT_APP_Msg_input_field) + " " + getString(R.string.TXT_MEMBER_Setting_pw_old));
            return;
        }

        if (TextUtils.isEmpty(newPass) || newPass.length() < 6) {
            showMessageDialog(getString(R.string.TXT_APP_Msg_input_field) + " " + getString(R.string.TXT_MEMBER_Setting_pw_new));
            return;
        }

        if (TextUtils.isEmpty(newPassMatch) || newPassMatch.length() < 6) {
            showMessageDialog(getString(R.string.TXT_APP_Msg_input_field) + " " + getString(R.string.TXT_MEMBER_Setting_pw_new_confirm));
            return;
        }

        // The plain texts are compared; the confirm field is only used here and is never hashed or
        // added to the request.
        if (!newPass.equals(newPassMatch)) {
            showMessageDialog(R.string.TXT_APP_Msg_password_not_match);
            return;
        }

        // Starts from the app's common server parameters and adds the two digests, so the
        // passwords enter the request only as MD5 hashes.
        HashMap<String, String> p = App.me.serverParams();
        p.put("oldpasssword", oldPassMd5);
        p.put("newpassword", newPassMd5);

        ServerTaskManager stm = new ServerTaskManager();
        stm.startTask(App.Companion.getSERVER() + "/change_password", p, new RSServerTaskListener() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onSuccess(final String result) {
                hideLoading();
                showMsgAndFinishActivity(R.string.TXT_MEMBER_Change_password_successfully);
            }

            @Override
            public void onError(String result, String errorcode, String msg) {
                hideLoading();
                showMessageDialog(R.string.TXT_APP_Msg_input_password_incorrect);
            }
        });
    }


    private void initForEnterpriseUser() {
        toolbar.setBackgroundColor(getResources().getColor(R.color.COLOR_Theme_Green));
        background.setBackgroundColor(getResources().getColor(R.color.COLOR_Bg));
    }
}
