// Stand-in for the Facebook SDK's access token.
package com.facebook;

public class AccessToken {
    private final String userId;
    private final String token;

    /**
     * Two values only, unlike the SDK's.
     */
    public AccessToken(String userId, String token) {
        this.userId = userId;
        this.token = token;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }
}
