/*
 * Delivers GetAddressTask's result on the main thread: the address text, or failure.
 */
package com.welrolor.mommedowns.ui.activity;

/**
 * Answer of GetAddressTask.
 */
public interface GetAddressTaskCallBack {
    void onSuccess(String address);

    void onFailed();
}
