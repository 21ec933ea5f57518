/*
 * Wraps an OkHttp client that has a disk cache, and offers four ways to combine cached and network
 * responses, chosen per call by a CachePolicy value. The private constructor, reached through
 * Builder.build, sets up the cache directory, optional gzip request compression, the caller's
 * interceptors and a connect timeout. requestWithCallback works asynchronously through
 * loadFromCache and loadFromNetwork. request adds Gson decoding on top of it through a
 * TypeCallback, and fetch does the same job in blocking form with parseCachedBody and
 * parseNetworkBody. Cache reads go through getCachedResponse, which forces a cache-only call on
 * the same client. The client field is the shared state, and it is replaced whenever gzip is
 * toggled.
 */
package com.elriza.http;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;

import android.content.Context;
import android.text.TextUtils;

import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;
import okio.Source;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 兼容http协议的Restful客户端.<br/>
 */
public class CacheHttpClient {

    private boolean cacheEnabled = true;

    private OkHttpClient client = null;
    private Gson gson = null;
    /**
     * Copied from the builder; the request methods shown take their own policy argument instead of
     * reading this field.
     */
    private int cachePolicy = CachePolicy.CACHE_THEN_NETWORK;

    /**
     * Multipart type applied by buildFormRequest and buildMultipartRequest, so both produce
     * multipart/form-data bodies.
     */
    private MediaType contentType = MultipartBody.FORM;

    /**
     * One shared instance, so the contains checks in the constructor and setGzipEnabled can find
     * it by identity, either to avoid adding it twice or to remove it.
     */
    private GzipInterceptor gzipInterceptor = new GzipInterceptor();

    /**
     * gzip拦截器.<br/>
     */
    static class GzipInterceptor implements Interceptor {
        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request request = chain.request();
            // Bodiless requests have nothing to compress. A request that already declares a
            // Content-Encoding passes through unchanged, so its body is not encoded twice.
            if (request.body() == null || request.header("Content-Encoding") != null) {
                return chain.proceed(request);
            }
            // The header and the wrapped body go together so the server knows the payload is gzip.
            // The original method is kept so POST, PUT and the like still carry the body.
            Request gzipRequest = request.newBuilder()
                    .header("Content-Encoding", "gzip")
                    .method(request.method(), gzipRequestBody(request.body()))
                    .build();
            return chain.proceed(gzipRequest);
        }

        private RequestBody gzipRequestBody(final RequestBody body) {
            return new RequestBody() {
                @Override
                public MediaType contentType() {
                    return body.contentType();
                }

                @Override
                public long contentLength() {
                    // -1 marks the length as unknown because the compressed size only exists after
                    // writing; OkHttp then sends the body with chunked transfer encoding.
                    return -1;
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
                    body.writeTo(gzipSink);
                    // Closing the gzip wrapper flushes the remaining deflated bytes and writes the
                    // gzip trailer; without it the server would receive a truncated stream.
                    gzipSink.close();
                }
            };
        }
    }


    private CacheHttpClient() {

    }

    /**
     * Receives every setting from Builder.build. context is read only when cacheDir is null, so in
     * that case it must be non-null.
     */
    private CacheHttpClient(Context context, int cacheSize, File cacheDir, @CachePolicy int cachePolicy,
                            List<Interceptor> interceptors, List<Interceptor> netWorkInterceptors, boolean gzip, long timeout, boolean cacheEnabled)
    {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        this.cacheEnabled = cacheEnabled;
        this.cachePolicy = cachePolicy;
        gson = new Gson();
        // cache.
        if (cacheDir != null) {
            // cacheSize is the maximum cache size in bytes; the Builder default of 5 * 1024 * 1024
            // gives 5,242,880.
            builder.cache(new okhttp3.Cache(cacheDir, cacheSize));
        }else{
            builder.cache(new okhttp3.Cache(context.getCacheDir(), cacheSize));
        }

        // gzip.
        if (gzip && !builder.interceptors().contains(gzipInterceptor)) {
            // Added before the custom interceptors, so it runs first and they see the already
            // gzipped body and its Content-Encoding header.
            builder.addInterceptor(gzipInterceptor);
        }

        // custom interceptor.
        if (interceptors != null && !interceptors.isEmpty()) {
            builder.interceptors().addAll(interceptors);
        }

        // Network interceptors run after the cache, so they see only requests that actually reach
        // the network, not FORCE_CACHE reads answered from disk.
        if (netWorkInterceptors != null && !netWorkInterceptors.isEmpty()) {
            // netWorkInterceptors go into the network interceptor list.
            builder.networkInterceptors().addAll(netWorkInterceptors);
        }

        // Only the connect timeout is set; read and write timeouts keep OkHttp's defaults.
        builder.connectTimeout(timeout, TimeUnit.MILLISECONDS);
        client = builder.build();
    }

    public OkHttpClient getClient() {
        return client;
    }

    public CacheHttpClient create(Context context) {
        return new Builder(context).build();
    }

    /**
     * Adds one text part per map entry, in the map's iteration order. A null or empty map leaves
     * no parts, and OkHttp's MultipartBody.Builder.build throws IllegalStateException for a body
     * without parts.
     */
    public RequestBody buildFormRequest(Map<String, String> formParams) {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(contentType);
        if (formParams != null && !formParams.isEmpty()) {
            for (String name : formParams.keySet()) {
                builder.addFormDataPart(name, formParams.get(name));
            }
        }
        return builder.build();
    }

    /**
     * Like buildFormRequest, plus one file part when both fileName and filePath are non-empty.
     * fileName serves as both the field name and the sent file name, and the bytes go as
     * application/octet-stream, read from filePath when the body is written.
     */
    public RequestBody buildMultipartRequest(Map<String, String> formParams, String fileName, String filePath) {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(contentType);
        if (formParams != null && !formParams.isEmpty()) {
            for (String name : formParams.keySet()) {
                builder.addFormDataPart(name, formParams.get(name));
            }
        }
        if (!TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(filePath)) {
            builder.addFormDataPart(fileName, fileName, RequestBody.create(MediaType.parse("application/octet-stream"), new File(filePath)));
        }
        return builder.build();
    }

    /**
     * URL-encoded counterpart of buildFormRequest; unlike the multipart builders, an empty map
     * still yields a valid, empty body.
     */
    public RequestBody buildFormBody(Map<String, String> formParams) {
        FormBody.Builder builder = new FormBody.Builder();
        if (formParams != null && !formParams.isEmpty()) {
            for (String name : formParams.keySet()) {
                builder.add(name, formParams.get(name));
            }
        }
        return builder.build();
    }

    /**
     * Runs synchronously on the calling thread and passes null as the Call because nothing is
     * enqueued. On a cache miss response is null, and the callback decides what that means.
     */
    private void loadFromCache(final Request request, final ResponseCallback callback) {
        Response response = getCachedResponse(request);
        if (callback != null) {
            callback.onStart();
            try {
                callback.onResponse(null, response);
            } catch (IOException e) {
                callback.onFailure(null, e);
            }
            callback.onFinish();
        }
    }

    /**
     * onStart fires here, then OkHttp calls onResponse or onFailure on its dispatcher thread. With
     * a null callback nothing happens, and the request is not sent at all.
     */
    private void loadFromNetwork(final Request request, final ResponseCallback callback) {
        if (callback != null) {
            callback.onStart();
            client.newCall(request).enqueue(callback);
        }
    }

    /**
     * 请求.<br/>
     *
     * @param request     请求
     * @param cachePolicy 缓存策略
     * @param callback    回调
     */
    public void requestWithCallback(final Request request, @CachePolicy int cachePolicy, final ResponseCallback callback) {
        // Unknown policy values fall to default and do nothing, so the callback is never invoked.
        switch (cachePolicy) {
            case CachePolicy.NETWORK_ONLY: {
                loadFromNetwork(request, callback);
            }
            break;
            case CachePolicy.CACHE_ONLY: {
                loadFromCache(request, callback);
            }
            break;
            case CachePolicy.CACHE_THEN_NETWORK: {
                // The wrapper sends a cache miss (null or non-200) or an exception on to the
                // network with the caller's callback, so the caller gets a cached response only on
                // a 200 hit.
                loadFromCache(request, new ResponseCallback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        loadFromNetwork(request, callback);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response != null && response.code() == 200) {
                            if (callback != null) {
                                callback.onResponse(call, response);
                                callback.onFinish();
                            }
                        } else {
                            loadFromNetwork(request, callback);
                        }
                    }
                });
            }
            break;
            case CachePolicy.NETWORK_THEN_CACHE: {
                // Called here because loadFromNetwork only calls onStart on the wrapper below,
                // whose inherited onStart does nothing.
                if (callback != null) {
                    callback.onStart();
                }
                loadFromNetwork(request, new ResponseCallback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        loadFromCache(request, callback);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // OkHttp hands onResponse a non-null Response, so only the status is
                        // tested; a non-200 status falls back to the cache just as a transport
                        // failure does.
                        if (response.code() == 200) {
                            if (callback != null) {
                                callback.onResponse(call, response);
                                callback.onFinish();
                            }
                        } else {
                            loadFromCache(request, callback);
                        }
                    }
                });
            }
            break;
            default:
                break;
        }
    }

    /**
     * 同步请求.<br/>
     */
    public <T> T fetch(Request request, @CachePolicy int cachePolicy, Class<T> clazz) {
        // Every branch calls execute, so this blocks and must not run on Android's main thread. An
        // IOException ends the branch with whatever result was already set, so in
        // NETWORK_THEN_CACHE a thrown network error returns null without trying the cache, while a
        // non-200 reply does fall back.
        T result = null;
        switch (cachePolicy) {
            case CachePolicy.NETWORK_ONLY: {
                try {
                    result = parseNetworkBody(request, clazz);
                } catch (IOException e) {
                }
            }
            break;
            case CachePolicy.CACHE_ONLY: {
                try {
                    result = parseCachedBody(request, clazz);
                } catch (IOException e) {
                }
            }
            break;
            case CachePolicy.CACHE_THEN_NETWORK: {
                try {
                    result = parseCachedBody(request, clazz);
                    // null here means a miss, a non-200 status or a body Gson decoded to null;
                    // each of these moves on to the network.
                    if (result == null) {
                        result = parseNetworkBody(request, clazz);
                    }
                } catch (IOException e) {
                }
            }
            break;
            case CachePolicy.NETWORK_THEN_CACHE: {
                try {
                    result = parseNetworkBody(request, clazz);
                    if (result == null) {
                        result = parseCachedBody(request, clazz);
                    }
                } catch (IOException e) {
                }
            }
            break;
            default:
                break;
        }
        return result;
    }

    /**
     * 请求.<br/>
     */
    public void request(Request request, @CachePolicy int cachePolicy, final TypeCallback callback) {
        // Adapts ResponseCallback to TypeCallback: only onFailure and onSuccess are forwarded. The
        // body is decoded into callback.getType(), so generic targets such as List<Foo> keep their
        // element type.
        requestWithCallback(request, cachePolicy, new ResponseCallback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.onFailure(call, e);
                }
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (callback != null) {
                    if (response == null) {
                        // CACHE_ONLY and the fallback paths pass a null response on a miss; it is
                        // reported as a failure instead of being decoded.
                        callback.onFailure(call, new IOException("No cached response"));
                        return;
                    }
                    callback.onSuccess(call, gson.fromJson(response.body().charStream(), callback.getType()));
                }
            }
        });
    }

    private Response getCachedResponse(Request request) {
        // okhttp keeps Cache.get to itself; a cache-only call reads the same entry (504: none).
        try {
            Response response = client.newCall(request.newBuilder().cacheControl(CacheControl.FORCE_CACHE).build()).execute();
            return response.code() == 504 ? null : response;
        } catch (IOException e) {
            // An IOException also counts as a miss, so callers only ever get a response or null.
            return null;
        }
    }

    private Response getNetworkResponse(Request request) throws IOException {
        return client.newCall(request).execute();
    }

    /**
     * Decodes only a 200 response and closes it in finally, which releases the cache entry even if
     * Gson throws.
     */
    private <T> T parseCachedBody(Request request, Class<T> clazz) throws IOException {
        Response response = getCachedResponse(request);
        T t = null;
        try {
            if (response != null && response.code() == 200) {
                t = gson.fromJson(response.body().charStream(), clazz);
            }
        } finally {
            if (response != null) {
                response.close();
            }
        }
        return t;
    }

    /**
     * Network twin of parseCachedBody; closing in finally lets the connection return to OkHttp's
     * pool whether or not decoding succeeds.
     */
    private <T> T parseNetworkBody(Request request, Class<T> clazz) throws IOException {
        Response response = client.newCall(request).execute();
        T t = null;
        try {
            if (response != null && response.code() == 200) {
                t = gson.fromJson(response.body().charStream(), clazz);
            }
        } finally {
            if (response != null) {
                response.close();
            }
        }
        return t;
    }

    /**
     * The listener is passed both to createFileBody for progress and to call.enqueue, the same way
     * loadFromNetwork passes its callback.
     */
    public Call uploadFile(String url, File file, Headers headers, final ProgressListener listener)
    {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        // One part holding the file under the caller's headers; setType is not called, so the
        // builder's default multipart type applies.
        builder.addPart(headers,createFileBody(MultipartBody.FORM,file,listener));
        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();
        Call call = client.newCall(request);
        call.enqueue(listener);
        // The enqueued Call is returned so the caller can cancel the upload.
        return call;
    }

    /**
     * Streams the file in reads of at most 2048 bytes and calls onProgress after each write with
     * the total length and the bytes still left to send.
     */
    public RequestBody createFileBody(final MediaType contentType, final File file, final ProgressListener listener){
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return contentType;
            }

            @Override
            public long contentLength() {
                // A known length lets OkHttp send a Content-Length header and gives onProgress its
                // maximum.
                return file.length();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {

                try {

                    Source source = Okio.source(file);

                    okio.Buffer buffer = new okio.Buffer();

                    long l = contentLength();

                    for(long readByte; (readByte = source.read(buffer, 2048)) != -1;)
                    {

                        sink.write(buffer,readByte);

                        if (listener != null)
                        {
                            // l counts down the remaining bytes: for a 5000-byte file with full
                            // 2048-byte reads, the calls receive 2952, 904 and then 0.
                            listener.onProgress(contentLength(), l-=readByte);
                        }

                    }

                } catch (Exception e) {
                    // ignore.
                }
            }
        };
    }

    /**
     * 设置是否启用Gzip.<br/>
     */
    public void setGzipEnabled(boolean enabled) {
        // newBuilder starts from the current client's settings and interceptor list. Storing the
        // rebuilt client means later calls use it, while calls already created keep the old one.
        OkHttpClient.Builder builder = client.newBuilder();
        if (enabled) {
            if (!builder.interceptors().contains(gzipInterceptor)) {
                builder.interceptors().add(gzipInterceptor);
            }
        } else {
            if (builder.interceptors().contains(gzipInterceptor)) {
                builder.interceptors().remove(gzipInterceptor);
            }
        }
        client = builder.build();
    }

    public void clearCache() {
        try {
            // cache() is non-null because the constructor always installs a Cache and newBuilder
            // carries it over; delete removes every stored entry.
            client.cache().delete();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects settings with these defaults: a 5 MiB cache, NETWORK_THEN_CACHE, gzip off and a
     * 10,000 ms connect timeout. cacheDir and the interceptor lists start null, which the
     * constructor treats as absent.
     */
    public static class Builder {
        private Context context;
        private int cacheSize = 5 * 1024 * 1024;
        private int cachePolicy = CachePolicy.NETWORK_THEN_CACHE;
        private boolean gzipEnabled = false;

        private long timeoutMillis = 10 * 1000;

        // cache dir.
        private File cacheDir;

        // custom interceptors.
        private List<Interceptor> interceptors;
        private List<Interceptor> networkInterceptors;

        private boolean cacheEnabled = false;

        private Builder() {
        }

        /**
         * context may be null only if setCacheDir is also given a directory, because otherwise the
         * constructor reads context.getCacheDir().
         */
        public Builder(Context context) {
            this.context = context;
        }

        public CacheHttpClient build() {
            return new CacheHttpClient(context, cacheSize, cacheDir, cachePolicy, interceptors, networkInterceptors,gzipEnabled, timeoutMillis, cacheEnabled);
        }

        /**
         * The value is in milliseconds and bounds only the connect phase.
         */
        public Builder setTimeout(long timeoutMills) {
            this.timeoutMillis = timeoutMills;
            return this;
        }

        public Builder setCacheEnabled(boolean enabled) {
            this.cacheEnabled = enabled;
            return this;
        }

        public Builder setGzipEnabled(boolean gzip) {
            this.gzipEnabled = gzip;
            return this;
        }

        public Builder setCachePolicy(@CachePolicy int policy) {
            this.cachePolicy = policy;
            return this;
        }
        public Builder setCacheDir(File cacheDir)
        {
            this.cacheDir = cacheDir;
            return this;
        }
        public Builder setNetworkInterceptors(List<Interceptor> interceptors)
        {
            this.networkInterceptors = interceptors;
            return this;
        }
        public Builder setCacheSize(int cacheSize) {
            this.cacheSize = cacheSize;
            return this;
        }
        public Builder setInterceptors(List<Interceptor> interceptors)
        {
            this.interceptors = interceptors;
            return this;
        }
    }
}
