/*
 * Callback that passes back a result string together with an integer code.
 */
package com.elriza.utils;

public interface ResultCallback {
    void onResult(String result, int code);
}
