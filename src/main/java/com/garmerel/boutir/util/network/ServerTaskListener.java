/*
 * Handler base that gets the request result on its Looper's thread and turns it into success or
 * error callbacks. It holds the manager and task id used to check whether the task was cancelled.
 * ServerTaskManager calls onStart, then setManager, before the request thread starts.
 */
package com.garmerel.boutir.util.network;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garmerel.boutir.R;
import com.garmerel.boutir.app.App;
import com.garmerel.boutir.util.Common;

public abstract class ServerTaskListener extends Handler {
	protected ServerTaskManager manager;
	protected int taskId;
	
	public ServerTaskListener() {
		super();
	}
	
	public ServerTaskListener(Looper looper) {
		super(looper);
	}
	
	/**
	 * Must run before the result message arrives, since handleMessage reads both fields.
	 */
	public void setManager(ServerTaskManager manager, int taskId) {
		this.manager = manager;
		this.taskId = taskId;
	}
	
	public void handleMessage(Message msg) {
		try {
			Bundle bundle = msg.getData();
			String strData = bundle.getString("RESPONSE");
			
			// Throws if CODE is missing or not numeric; the catch then reports a "900" server
			// error.
			int code = Integer.parseInt(bundle.getString("CODE"));
			
			if (code >= 200 && code < 300) {
				// These three exact bodies count as failures even with a 2xx status.
				if (strData.equals("fail")) {
					onError(strData, "900", App.me.getContextWithLocale().getString(R.string.TXT_APP_Error_Server));
				} else if (strData.equals("timeout")) {
					onError(strData, "901", App.me.getContextWithLocale().getString(R.string.TXT_APP_Error_Network));
				} else if (strData.equals("connectionError")) {
					onError(strData, "901", App.me.getContextWithLocale().getString(R.string.TXT_APP_Error_Network));
				} else {
					if (manager.isTaskAlive(taskId)) {
						onSuccess(strData);
					} else {
						Common.i("[ServerTaskManager] Task killed: " + taskId);
					}
				}
			} else {
				// Any non-2xx status, including the "900" set after a read failure, is reported as
				// network error "901", without consulting isTaskAlive.
				onError("", "901", App.me.getContextWithLocale().getString(R.string.TXT_APP_Error_Network));
			}
		} catch (Exception e) {
			if (manager.isTaskAlive(taskId)) {
				onError("", "900", App.me.getContextWithLocale().getString(R.string.TXT_APP_Error_Server));
				Common.e(e);
			} else {
				Common.i("[ServerTaskManager] Task killed: " + taskId);
			}
		}
	}

    public abstract void onSuccess(String data);
	
	public abstract void onError(String data, String errorCode, String errorMsg);
	
	public abstract void onStart();
}
