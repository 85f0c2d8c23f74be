package com.lorvirio.alarmmobile.android.mobiletech;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class MobileTechStringUtils {

    /**
     * Adds a map of query param keys and values to a base URL.
     * If there are not query params to add, just use the base URL.
     * If it already contains a query string, encode
     *   the new params and add them to the end of the query string.
     * @param baseUrl - the URL to extend
     * @param queryParams - Query Params Key Value pairs.
     * @return The URL with the encoded query params appended
     */

    public static String addQueryStringToUrlString(String baseUrl, Map<String, String> queryParams) {
        if (queryParams == null) {
            // If there are no query params, just use the base URL.
            return baseUrl;
        }

        StringBuilder queryString = new StringBuilder();
        queryString.append(baseUrl);

        Iterator<Entry<String, String>> iter = queryParams.entrySet().iterator();
        while (iter.hasNext()) {
            Entry<String, String> queryParam = iter.next();

            //Query Params must be encoded as UTF-8
            String key, value;
            try {
                // A parameter without a value (such as "&remember") is added with an empty one.
                key = URLEncoder.encode(queryParam.getKey(), "UTF-8");
                value = URLEncoder.encode(queryParam.getValue() == null ? "" : queryParam.getValue(), "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                MobileTechLogger.e("encountered unsupported encoding when trying to add query parameter." +
                                    " Key: " + queryParam.getKey() + " Value: " + queryParam.getValue());
                // Every Java platform must support UTF-8, so this skip path should not occur. If
                // it does, only that pair is dropped.
                continue;
            }

            // The check scans the whole URL built so far. After the first parameter is added,
            // later ones always use "&".
            if (!queryString.toString().contains("?")) {
                // Normal way to start a query string.
                queryString.append(String.format("?%s=%s", key, value));
            } else {
                // This was already something with a query string, so we need to use the "&" to add for additional query params.
                queryString.append(String.format("&%s=%s", key, value));
            }
        }

        return queryString.toString();
    }

}
