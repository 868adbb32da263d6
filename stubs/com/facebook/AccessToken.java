// Stand-in for the Facebook SDK's AccessToken: no one is ever signed in, so there is no current token.
package com.facebook;

public final class AccessToken {

    private final String mUserId;

    private AccessToken(String userId) {
        mUserId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return null;
    }

    public String getUserId() {
        return mUserId;
    }
}
