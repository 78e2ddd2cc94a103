/*
 * Single-method callback taking two values of independently chosen generic types.
 */
package com.pelsavik.redeem.utility;

public interface Callback2Values<T,J> {
    void call(T val1, J val2);
}
