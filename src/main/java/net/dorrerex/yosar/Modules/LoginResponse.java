/*
 * Gson maps the snake_case token keys of the reply onto these two read-only fields, and either
 * stays null if the reply lacks it.
 */
package net.dorrerex.yosar.Modules;

import com.google.gson.annotations.SerializedName;

/**
 * Body of connect/token: the access and refresh tokens.
 */
public class LoginResponse {

    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("refresh_token")
    private String refreshToken;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
