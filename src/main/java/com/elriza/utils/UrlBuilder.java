/*
 * Builds a GET URL from ApiConstants.appBaseUrl plus a sub-path. Each map entry is appended as a
 * URL-encoded key=value pair, the first after "?" and the rest after "&". Pair order follows the
 * HashMap's iteration order, not insertion order.
 */
package com.elriza.utils;

import com.elriza.config.ApiConstants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class UrlBuilder {
    public static String buildUrl(HashMap<String, String> apiParams, String SUB_URL) {
        StringBuffer requestUrl = null;
        String baseUrl = ApiConstants.appBaseUrl + SUB_URL;
        String newUrl = baseUrl;
        if (apiParams != null) {
            // For example, {page=1, q=a b} yields base?page=1&q=a+b or the same pairs in reverse
            // order. URLEncoder turns spaces into '+'.
            for (String key : apiParams.keySet()) {
                String value = apiParams.get(key);
                if (requestUrl == null) {
                    requestUrl = new StringBuffer();
                    requestUrl.append("?");
                } else {
                    requestUrl.append("&");
                }
                requestUrl.append(encode(key));
                requestUrl.append("=");
                // A null value comes back from encode as null, and StringBuffer appends it as the
                // text "null".
                requestUrl.append(encode(value));
            }
            // An empty map adds no query string
            if (requestUrl != null) {
                newUrl = baseUrl + requestUrl.toString();
            }
        }
        return newUrl;
    }

    private static String encode(String s) {
        if (s == null) {
            return null;
        }
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this wrapper only satisfies the checked
            // exception.
            throw new RuntimeException(e);
        }
    }
}
