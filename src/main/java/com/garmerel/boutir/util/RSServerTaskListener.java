/*
 * Turns a finished HTTP request into a call to onSuccess or onError; it arrives as a Message whose
 * data Bundle holds RESPONSE and CODE strings. A non-200 HTTP code reports "500". Otherwise, if
 * the task is still alive, the body's meta.code chooses between success and an error carrying
 * meta's error_message. Any exception reports "900" while the task is alive.
 */
package com.garmerel.boutir.util;

import android.os.Bundle;
import android.os.Message;

import com.google.gson.Gson;
import com.garmerel.boutir.R;
import com.garmerel.boutir.app.App;
import com.garmerel.boutir.util.network.ServerTaskListener;

import java.util.HashMap;
import java.util.Map;

/**
 * 接收http server回傳用的抽象類
 */
public abstract class RSServerTaskListener extends ServerTaskListener {
    protected Map meta;
    protected Map json;
    public static String errorMsgKey = "error_message";

    @Override
    public void handleMessage(Message msg) {
        try {
            Bundle b = msg.getData();
            String response = b.getString("RESPONSE");

            int httpCode = Integer.parseInt(b.getString("CODE"));
            // This check runs before isTaskAlive, so a killed task still gets onError for a bad
            // HTTP code.
            if (httpCode != 200) {// maybe got 502 bad gateway

                onError("", "500", App.me.getContextWithLocale()
                        .getString(R.string.TXT_APP_Error_Server));

                return;
            }

            if (manager.isTaskAlive(taskId)) {
                json = new Gson().fromJson(response, HashMap.class);
                meta = (Map) json.get("meta");
                // Gson stores JSON numbers in a raw HashMap as Double, hence the cast; a missing
                // meta or code throws and ends in the catch as "900".
                Integer metaCode = ((Double) meta.get("code")).intValue();
                String errorMsg = (String) meta.get(errorMsgKey);
                if (metaCode == 200) {
                    manager.onSuccess(taskId, response);
                    this.onSuccess(response);
                } else {
                    Common.d(response);
                    onError(response, metaCode + "", errorMsg);
                }
            } else {
                Common.i("Task killed: " + taskId);
            }
        } catch (Exception ex) {
            if (manager.isTaskAlive(taskId)) {

                onError("", "900", App.me.getContextWithLocale()
                        .getString(R.string.TXT_APP_Error_Server));
                Common.e(ex);
            } else {
                Common.i("Task killed: " + taskId);
            }
        }
    }
}
