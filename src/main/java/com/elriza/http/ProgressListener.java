package com.elriza.http;

import a.f;

public interface ProgressListener extends f {
    /**
     * createFileBody passes the file length and the bytes still left, not the bytes sent.
     */
    void onProgress(long max, long progress);
}
