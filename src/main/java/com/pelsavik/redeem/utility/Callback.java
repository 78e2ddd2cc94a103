package com.pelsavik.redeem.utility;

/**
 * A generic callback to use with the proxy
 * @param <T> - The type of the value passed to the callback
 */
public interface Callback<T> {
    /**
     * Receives one result value; callers that update views post to the UI thread themselves.
     */
    void call(T result);
}
