/*
 * Parses the response body as JSON and decides success from its meta.code field, not from the HTTP
 * status. Results are reported only while the task is still registered with the manager.
 */
package com.garmerel.boutir.util.network;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import com.google.gson.Gson;
import com.garmerel.boutir.util.Common;

import java.util.HashMap;
import java.util.Map;

public abstract class RSServerTaskListener extends ServerTaskListener {
    /**
     * Key inside meta whose value becomes the error message; it is static, so a change affects
     * every instance.
     */
    public static String errorMsgKey = "error_message";

    protected Map json;
    protected Map meta;

    public RSServerTaskListener() {
        super();
    }

    public RSServerTaskListener(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            Gson gson = new Gson();

            Bundle bundle = msg.getData();
            String strData = bundle.getString("RESPONSE");

            if (manager.isTaskAlive(taskId)) {
                // Gson turns JSON numbers in an untyped HashMap into Double, which is why code is
                // cast to Double.
                json = gson.fromJson(strData, HashMap.class);
                meta = ((Map) json.get("meta"));

                Integer code = ((Double) meta.get("code")).intValue();
                String error_message = (String) meta.get(errorMsgKey);

                // Only meta.code 200 counts as success; the manager's hook runs before the
                // subclass callback.
                if (code == 200) {
                    manager.onSuccess(taskId, strData);
                    onSuccess(strData);
                } else {
                    Common.e(strData);
                    onError(strData, "" + code, error_message);
                }
            } else {
                Common.i("Task killed: " + taskId);
            }
        } catch (Exception e) {
            // Covers non-JSON bodies, a missing meta or code, and wrong value types, all reported
            // as error "900".
            if (manager.isTaskAlive(taskId)) {
                onError("", "900", "Process Server Data Error");
                Common.e(e);
            } else {
                Common.i("Task killed: " + taskId);
            }
        }
    }
}
