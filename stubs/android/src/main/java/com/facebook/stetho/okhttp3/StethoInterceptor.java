// Stand-in for Stetho (com.facebook.stetho.okhttp3): a network interceptor that passes each request
// on unchanged (no debugging bridge here).
package com.facebook.stetho.okhttp3;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class StethoInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
