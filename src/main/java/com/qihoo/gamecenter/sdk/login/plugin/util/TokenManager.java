/*
 * Holds one access token for the whole process; volatile makes a token set on one thread visible
 * at once to readers on other threads. The token is null until set, and setting null clears it.
 */
package com.qihoo.gamecenter.sdk.login.plugin.util;

/** The signed-in player's access token, set by the SDK's sign-in. */
public class TokenManager {
    private static volatile String accessToken;

    public static String getAccessToken() {
        return accessToken;
    }

    public static void setAccessToken(String token) {
        accessToken = token;
    }
}
