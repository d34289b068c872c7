/*
 * Starts HTTP requests on background threads, registers each under a random id, and routes results
 * to a ServerTaskListener. startTask calls the listener's onStart, stores an ApiThread, gives the
 * listener the manager and id, then starts the thread. That thread builds an HttpRequestManager
 * with the listener as its Handler. Cancelling only removes the id from the map; the thread keeps
 * running, and listeners drop a successful result once isTaskAlive returns false. Timeouts,
 * logging and default headers are static, so every instance shares them.
 */
package com.garmerel.boutir.util.network;

import android.net.Uri;

import com.garmerel.boutir.manager.ConfigManagerKt;
import com.garmerel.boutir.manager.PreferencesManager;
import com.garmerel.boutir.util.Common;
import com.garmerel.boutir.util.Ran;
import com.garmerel.boutir.utils.StringCheckUtils;

import java.util.HashMap;

public class ServerTaskManager {
	/**
	 * Type codes checked in ApiThread.run; a type that matches none of the four sends no request
	 * and posts no message.
	 */
	private static final int GET_TYPE = 2;
	private static final int POST_TYPE = 1;
	private static final int PUT_TYPE = 4;
	private static final int DELETE_TYPE = 5;
	
	/**
	 * Holds the ids that isTaskAlive reports as alive; removing an entry does not stop its thread.
	 */
	private HashMap<Integer, ApiThread> mThreads = new HashMap<Integer, ServerTaskManager.ApiThread>();
	
	static int connectTimeout = 60 * 1000;
	static int readTimeout = 60 * 1000;
	
	static boolean shouldLog = true;
	
	/**
	 * Sent with every request after the per-request headers, so entries here override them.
	 */
	static HashMap<String, String> defaultHeaders = new HashMap<String, String>(); 
	
	public ServerTaskManager() {}
	
	public void free() {
		killAll();
	}
	
	public int startGet(String uri, HashMap<String, String> params, ServerTaskListener listener) {
		return startTask(uri, params, new HashMap<String, String>(), listener, GET_TYPE);
	}
	
	public int startPost(String uri, HashMap<String, String> params, ServerTaskListener listener) {
		return startTask(uri, params, new HashMap<String, String>(), listener, POST_TYPE);
	}

	/**
	 * Sends params as a JSON body with JSON content headers, and adds the stored access token only
	 * when it is not blank.
	 */
	public int startPostWithHeader(String uri, HashMap<String, String> params, ServerTaskListener listener) {
		HashMap<String, String> httpHeaders = new HashMap<String, String>();

		httpHeaders.put("Content-Type", "application/json");
		httpHeaders.put("Accept", "application/json");

		String boutirAccessToken = PreferencesManager.Companion.getShared().readStringData(ConfigManagerKt.getACCESS_TOKEN());

		if(!StringCheckUtils.getInstance().isBlank(boutirAccessToken)){
			httpHeaders.put("X-Boutir-Access-Token", boutirAccessToken);
		}

		// shouldForceSendInJSON set to true switches POST from a form body to a JSON body.
		return startTask(uri, params, httpHeaders, listener, POST_TYPE, false, true, null);
	}
	
	public int startPut(String uri, HashMap<String, String> params, ServerTaskListener listener) {
		return startTask(uri, params, new HashMap<String, String>(), listener, PUT_TYPE);
	}
	
	public int startDel(String uri, HashMap<String, String> params, ServerTaskListener listener) {
		return startTask(uri, params, new HashMap<String, String>(), listener, DELETE_TYPE);
	}
	
	public int startTask(String host, HashMap<String, String> params, ServerTaskListener listener) {
		return startTask(host, params, new HashMap<String, String>(), listener, GET_TYPE, false, false, null);
	}
	
	public int startTask(String host, HashMap<String, String> params, HashMap<String, String> headers, ServerTaskListener listener) {
		return startTask(host, params, headers, listener, GET_TYPE, false, false, null);
	}
	
	public int startTask(String host, HashMap<String, String> params, HashMap<String, String> headers, ServerTaskListener listener, int type) {
		return startTask(host, params, headers, listener, type, false, false, null);
	}
	
	/**
	 * onStart runs synchronously on the caller's thread before the request starts. setManager must
	 * come before th.start so the listener knows its id before the result message can arrive. The
	 * photo argument is only stored on the thread.
	 */
	public int startTask(String host, HashMap<String, String> params, HashMap<String, String> headers, ServerTaskListener listener, int type, boolean shouldForceSendInUrl, boolean shouldForceSendInJSON, Uri photo) {
		listener.onStart();
		
		int id = Ran.ranInt();
		ApiThread th = new ApiThread(host, params, headers, listener, type);
		th.forceParamsInUrl = shouldForceSendInUrl;
		th.forceParamsInJSON = shouldForceSendInJSON;
		th.photo = photo;
		mThreads.put(id, th);
		listener.setManager(this, id);
		th.start();
		return id;
	}
	
	/**
	 * Only unregisters the id; the request still completes and posts its result.
	 */
	public void killTask(int id) {
		mThreads.remove(id);
	}
	
	public void killAll() {
		mThreads.clear();
	}
	
	public boolean isTaskAlive(int taskID) {
		if (mThreads.containsKey(taskID)) return true;
		else return false;
	}
	
	public void onSuccess(int taskId, String content) {}
	
	private static class ApiThread extends Thread {
		String host;
		HashMap<String, String> params;
		ServerTaskListener listener;
		int type;
		HashMap<String, String> headers;
		boolean forceParamsInUrl;
		boolean forceParamsInJSON;
		Uri photo;
		
		ApiThread(String host, HashMap<String, String> params, HashMap<String, String> headers, ServerTaskListener listener, int type) {
			this.host = host;
			this.params = params;
			this.headers = headers;
			this.listener = listener;
			this.type = type;
		}
		

		/**
		 * Sets the placement flags for the type, then sends the request on this thread; the
		 * listener gets the result through its Handler.
		 */
		public void run() {
			try {
				if (shouldLog) {
					Common.d("[ServerTaskManager] URL: " + host);
					if (params != null) {
						for (String key : params.keySet()) {
							Common.d("[ServerTaskManager] Param: " + key + " | " + params.get(key));
						}
					}
					if (headers != null) {
						for (String key : headers.keySet()) {
							Common.d("[ServerTaskManager] Header: " + key + " | " + params.get(key));
						}
					}
				}
				
				HttpRequestManager httpRequestManager = new HttpRequestManager();
				httpRequestManager.handler = listener;
				httpRequestManager.headers = headers;
				
				if (type == GET_TYPE) {
					httpRequestManager.shouldSetParamsInUrl = true;
					httpRequestManager.performRequest(host, params, "GET");
				}
				
				if (type == POST_TYPE) {
					httpRequestManager.shouldSetParamsInBodyUsingWww = true;

					// URL placement takes priority over JSON when both force flags are set.
					if (this.forceParamsInUrl) {
						httpRequestManager.shouldSetParamsInBodyUsingWww = false;
						httpRequestManager.shouldSetParamsInUrl = true;
					} else if (this.forceParamsInJSON) {
						httpRequestManager.shouldSetParamsInBodyUsingWww = false;
						httpRequestManager.shouldSetParamsInUrl = false;
						httpRequestManager.shouldSetParamsInBodyUsingJson = true;
					}

					httpRequestManager.performRequest(host, params, "POST");
				}
				
				// PUT and DELETE have no JSON option, so forceParamsInJSON has no effect on them.
				if (type == PUT_TYPE) {
					httpRequestManager.shouldSetParamsInBodyUsingWww = true;
					
					if (this.forceParamsInUrl) {
						httpRequestManager.shouldSetParamsInBodyUsingWww = false;
						httpRequestManager.shouldSetParamsInUrl = true;
					}
					
					httpRequestManager.performRequest(host, params, "PUT");
				}
				
				if (type == DELETE_TYPE) {
					httpRequestManager.shouldSetParamsInBodyUsingWww = true;
					
					if (this.forceParamsInUrl) {
						httpRequestManager.shouldSetParamsInBodyUsingWww = false;
						httpRequestManager.shouldSetParamsInUrl = true;
					}
					
					httpRequestManager.performRequest(host, params, "DELETE");
				}

			} catch (Exception e) {
				
			}
		}
	}
}
