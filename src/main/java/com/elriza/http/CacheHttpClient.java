package com.elriza.http;

import a.ab;
import a.ac;
import a.ad;
import a.e;
import a.r;
import a.t;
import a.v;
import a.w;
import a.x;
import a.y;

import android.content.Context;
import android.text.TextUtils;

import b.d;
import b.k;
import b.n;
import b.u;

import com.google.a.f;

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

    private y client = null;
    private f gson = null;
    /**
     * The Builder default is NETWORK_THEN_CACHE, unlike this field's CACHE_THEN_NETWORK.
     */
    private int cachePolicy = CachePolicy.CACHE_THEN_NETWORK;

    private w contentType = x.e;

    /**
     * GzipInterceptor does not override equals, so setGzipEnabled finds and removes this exact
     * instance only.
     */
    private GzipInterceptor gzipInterceptor = new GzipInterceptor();

    /**
     * gzip拦截器.<br/>
     */
    static class GzipInterceptor implements v {
        @Override
        public ad a(v.a_2 chain) throws IOException {
            ab request = chain.a();
            // Requests with no body, or that already carry a Content-Encoding header, pass through
            // unchanged so a body is never encoded twice.
            if (request.d() == null || request.a("Content-Encoding") != null) {
                return chain.a(request);
            }
            ab gzipRequest = request.f()
                    .a("Accept-Encoding", "gzip")
                    .a(request.b(), gzipRequestBody(request.d()))
                    .d();
            return chain.a(gzipRequest);
        }

        private ac gzipRequestBody(final ac body) {
            return new ac() {
                @Override
                public w a() {
                    return body.a();
                }

                @Override
                public long b() {
                    // Returns -1 because the encoded size is not known until the body has been
                    // written.
                    return -1;
                }

                @Override
                public void a(d sink) throws IOException {
                    d gzipSink = n.a(new k(sink));
                    body.a(gzipSink);
                    gzipSink.close();
                }
            };
        }
    }


    private CacheHttpClient() {

    }

    /**
     * context is only used when cacheDir is null, so it must be non-null in that case. timeout is
     * in milliseconds.
     */
    private CacheHttpClient(Context context, int cacheSize, File cacheDir, @CachePolicy int cachePolicy,
                            List<v> interceptors, List<v> netWorkInterceptors, boolean gzip, long timeout, boolean cacheEnabled)
    {
        y.a_2 builder = new y.a_2();
        this.cacheEnabled = cacheEnabled;
        this.cachePolicy = cachePolicy;
        gson = new f();
        // cache.
        if (cacheDir != null) {
            builder.a(new a.c_2(cacheDir, cacheSize));
        }else{
            builder.a(new a.c_2(context.getCacheDir(), cacheSize));
        }

        // gzip.
        if (gzip && !builder.a().contains(gzipInterceptor)) {
            builder.a(new GzipInterceptor());
        }

        // custom interceptor.
        if (interceptors != null && !interceptors.isEmpty()) {
            builder.b().addAll(interceptors);
        }

        if (netWorkInterceptors != null && !netWorkInterceptors.isEmpty()) {
            // netWorkInterceptors go into the same list that was checked for the gzip interceptor,
            // after it.
            builder.a().addAll(netWorkInterceptors);
        }

        builder.a(timeout, TimeUnit.MILLISECONDS);
        client = builder.c();
    }

    public y getClient() {
        return client;
    }

    /**
     * An instance method, so it needs an existing client; it returns a new one built from default
     * Builder settings.
     */
    public CacheHttpClient create(Context context) {
        return new Builder(context).build();
    }

    /**
     * Every formParams entry becomes a field; a null or empty map yields a body with no fields.
     */
    public ac buildFormRequest(Map<String, String> formParams) {
        x.a_2 builder = new x.a_2();
        builder.a(contentType);
        if (formParams != null && !formParams.isEmpty()) {
            for (String name : formParams.keySet()) {
                builder.a(name, formParams.get(name));
            }
        }
        return builder.a();
    }

    public ac buildMultipartRequest(Map<String, String> formParams, String fileName, String filePath) {
        r.a_2 builder = new r.a_2();
        if (formParams != null && !formParams.isEmpty()) {
            for (String name : formParams.keySet()) {
                builder.a(name, formParams.get(name));
            }
        }
        // The file part is added only when both fileName and filePath are non-empty.
        if (!TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(filePath)) {
            builder.b(fileName,filePath);
        }
        return builder.a();
    }

    public ac buildFormBody(Map<String, String> formParams) {
        return buildFormBody(formParams);
    }

    /**
     * Runs on the calling thread and passes a null call; response may be null and is handed to the
     * callback as is.
     */
    private void loadFromCache(final ab request, final ResponseCallback callback) {
        ad response = client.g()
                .a(request);
        if (callback != null) {
            callback.onStart();
            try {
                callback.a(null, response);
            } catch (IOException e) {
                callback.a(null, e);
            }
            callback.onFinish();
        }
    }

    /**
     * Nothing is sent when callback is null. Only onStart is called here; the wrapper callbacks
     * below call onFinish on success.
     */
    private void loadFromNetwork(final ab request, final ResponseCallback callback) {
        if (callback != null) {
            callback.onStart();
            client.a(request).a(callback);
        }
    }

    /**
     * 请求.<br/>
     *
     * @param request     请求
     * @param cachePolicy 缓存策略
     * @param callback    回调
     */
    public void requestWithCallback(final ab request, @CachePolicy int cachePolicy, final ResponseCallback callback) {
        switch (cachePolicy) {
            case CachePolicy.NETWORK_ONLY: {
                loadFromNetwork(request, callback);
            }
            break;
            case CachePolicy.CACHE_ONLY: {
                loadFromCache(request, callback);
            }
            break;
            // Only a non-null cached response with status 200 is delivered. Anything else, or a
            // failure, falls back to the network. The wrapper's onStart is empty, so
            // callback.onStart runs only on that fallback.
            case CachePolicy.CACHE_THEN_NETWORK: {
                loadFromCache(request, new ResponseCallback() {
                    @Override
                    public void a(e call, IOException e) {
                        loadFromNetwork(request, callback);
                    }

                    @Override
                    public void a(e call, ad response) throws IOException {
                        if (response != null && response.c() == 200) {
                            if (callback != null) {
                                callback.a(call, response);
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
                // Called here because loadFromNetwork starts only the wrapper. On fallback,
                // loadFromCache calls callback.onStart again.
                if (callback != null) {
                    callback.onStart();
                }
                loadFromNetwork(request, new ResponseCallback() {
                    @Override
                    public void a(e call, IOException e) {
                        loadFromCache(request, callback);
                    }

                    @Override
                    public void a(e call, ad response) throws IOException {
                        // Any status other than 200 falls back to the cached copy.
                        if (response.c() == 200) {
                            if (callback != null) {
                                callback.a(call, response);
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
    public <T extends Class> T fetch(ab request, @CachePolicy int cachePolicy, Class<T> clazz) {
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
                    // A null result, meaning no 200 response, triggers the second source. An
                    // IOException from the first source skips the second, since both sit in one
                    // try.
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
    public void request(ab request, @CachePolicy int cachePolicy, final TypeCallback callback) {
        requestWithCallback(request, cachePolicy, new ResponseCallback() {
            @Override
            public void a(e call, IOException e) {
                if (callback != null) {
                    callback.onFailure(call, e);
                }
            }

            @Override
            public void a(e call, final ad response) throws IOException {
                if (callback != null) {
                    callback.onSuccess(call, gson.a(response.h().f(), callback.getType()));
                }
            }
        });
    }

    private ad getCachedResponse(ab request) {
        return client.g().a(request);
    }

    private ad getNetworkResponse(ab request) throws IOException {
        return client.a(request).b();
    }

    private <T extends Class> T parseCachedBody(ab request, Class<T> clazz) throws IOException {
        ad response = client.g().a(request);
        T t = null;
        // Only status 200 is parsed; a null response or any other status returns null.
        if (response != null && response.c() == 200) {
            t = gson.a(response.h().f(), clazz);
        }
        return t;
    }

    private <T extends Class> T parseNetworkBody(ab request, Class<T> clazz) throws IOException {
        ad response = client.a(request).b();
        T t = null;
        if (response != null && response.c() == 200) {
            t = gson.a(response.h().f(), clazz);
        }
        return t;
    }

    /**
     * The listener is passed both to createFileBody for progress and to call.a, the same way
     * loadFromNetwork passes its callback.
     */
    public e uploadFile(String url, File file, t headers, final ProgressListener listener)
    {
        x.a_2 builder = new x.a_2();
        builder.a(headers,createFileBody(x.e,file,listener));
        ab request = new ab.a_2()
                .a(url)
                .a(builder.a())
                .d();
        e call = client.a(request);
        call.a(listener);
        return call;
    }

    public ac createFileBody(final w contentType, final File file, final ProgressListener listener){
        return new ac() {
            @Override
            public w a() {
                return contentType;
            }

            @Override
            public long b() {
                // The file size, which matches the total bytes the loop below writes.
                return file.length();
            }

            @Override
            public void a(d sink) throws IOException {

                try {

                    u source = n.a(file);

                    b.c_2 buffer = new b.c_2();

                    long l = b();

                    // Reads at most 2048 bytes per pass until the source returns -1.
                    for(long readByte; (readByte = source.a(buffer, 2048)) != -1;)
                    {

                        sink.a_(buffer,readByte);

                        if (listener != null)
                        {
                            // l counts down, so progress is the bytes still to send. For example,
                            // a 5000-byte file reports 2952, then 904, then 0.
                            listener.onProgress(b(), l-=readByte);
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
        if (enabled) {
            if (!client.w().contains(gzipInterceptor)) {
                client.w().add(gzipInterceptor);
            }
        } else {
            if (client.w().contains(gzipInterceptor)) {
                client.w().remove(gzipInterceptor);
            }
        }
    }

    public void clearCache() {
        try {
            client.g().b();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static class Builder {
        private Context context;
        /**
         * 5 * 1024 * 1024 = 5,242,880 bytes.
         */
        private int cacheSize = 5 * 1024 * 1024;
        private int cachePolicy = CachePolicy.NETWORK_THEN_CACHE;
        private boolean gzipEnabled = false;

        /**
         * 10,000 ms, passed to the constructor as milliseconds.
         */
        private long timeoutMillis = 10 * 1000;

        // cache dir.
        private File cacheDir;

        // custom interceptors.
        private List<v> interceptors;
        private List<v> networkInterceptors;

        /**
         * Defaults to false here, while CacheHttpClient's own field defaults to true.
         */
        private boolean cacheEnabled = false;

        /**
         * Private, so a Context is always supplied through the public constructor.
         */
        private Builder() {
        }

        public Builder(Context context) {
            this.context = context;
        }

        public CacheHttpClient build() {
            return new CacheHttpClient(context, cacheSize, cacheDir, cachePolicy, interceptors, networkInterceptors,gzipEnabled, timeoutMillis, cacheEnabled);
        }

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
        public Builder setNetworkInterceptors(List<v> interceptors)
        {
            this.networkInterceptors = interceptors;
            return this;
        }
        public Builder setCacheSize(int cacheSize) {
            this.cacheSize = cacheSize;
            return this;
        }
        public Builder setInterceptors(List<v> interceptors)
        {
            this.interceptors = interceptors;
            return this;
        }
    }
}
