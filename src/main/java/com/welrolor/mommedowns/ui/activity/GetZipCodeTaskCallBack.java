/*
 * Delivers GetZipCodeTask's result on the main thread: the postal code, or failure.
 */
package com.welrolor.mommedowns.ui.activity;

/**
 * Answer of GetZipCodeTask.
 */
public interface GetZipCodeTaskCallBack {
    void onSuccess(String zipCode);

    void onFailed();
}
