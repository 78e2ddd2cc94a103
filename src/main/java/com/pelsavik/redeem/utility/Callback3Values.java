/*
 * Single-method callback taking three values of independently chosen generic types.
 */
package com.pelsavik.redeem.utility;

public interface Callback3Values<T,J,K> {
    void call(T val1, J val2, K val3);
}
