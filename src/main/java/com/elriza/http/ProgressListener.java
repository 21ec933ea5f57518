/*
 * Adds upload progress reporting to an OkHttp callback, so one object can serve both roles.
 */
package com.elriza.http;

import okhttp3.Callback;

public interface ProgressListener extends Callback {
    void onProgress(long max, long progress);
}
