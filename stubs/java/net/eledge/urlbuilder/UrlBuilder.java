// Stand-in for the library class net.eledge.urlbuilder.UrlBuilder, written from this app's callers.
package net.eledge.urlbuilder;

import okhttp3.HttpUrl;

/**
 * A base URL plus query parameters, kept in insertion order with repeated keys; toString gives
 * the URL with the encoded query (encoding by OkHttp's HttpUrl).
 */
public class UrlBuilder {

    private final HttpUrl.Builder builder;

    public UrlBuilder(String baseUrl) {
        builder = HttpUrl.get(baseUrl).newBuilder();
    }

    public void addParam(String key, String value) {
        builder.addQueryParameter(key, value);
    }

    /** One parameter per value, all under the same key. */
    public void addParam(String key, String[] values) {
        for (String value : values)
            builder.addQueryParameter(key, value);
    }

    @Override
    public String toString() {
        return builder.build().toString();
    }
}
