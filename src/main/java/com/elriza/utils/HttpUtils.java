/*
 * Static OkHttp helpers. getAsync starts a GET in the background and returns the built Request at
 * once. buildRequest only builds a GET request. postJson sends a JSON body and blocks until the
 * response text has been read. Each call creates its own OkHttpClient.
 */
package com.elriza.utils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;

public class HttpUtils {

    public static Request getAsync(String url) {
        OkHttpClient client = new OkHttpClient();
        final Request request = new Request.Builder()
                .url(url).build();
        // enqueue returns immediately and the call runs on OkHttp's dispatcher thread, so getAsync
        // does not wait for the server.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, final Response response)
                    throws IOException {
            }
        });
        return request;
    }

    public static Request buildRequest(String url) {
        return new Request.Builder()
                .url(url).build();
    }

    public static String postJson(String url, String json) throws IOException {
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        String result = "";
        OkHttpClient client = new OkHttpClient();
        RequestBody body = RequestBody.create(JSON, json);
        Request request = new Request.Builder().url(url)
                .post(body).build();
        Response response;
        // execute blocks the calling thread until the response arrives, so postJson must not be
        // called on the Android main thread. A network failure reaches the caller as an
        // IOException.
        response = client.newCall(request).execute();
        // string() reads the whole response body into memory as text.
        result = response.body().string();

        return result;
    }
}
