/*
 * Gson serialises this as the body of the account requests. Each of the four constructors fills a
 * different subset: email alone; email and code; email, code and password; or the six profile
 * fields without code.
 */
package net.dorrerex.yosar.Modules;

import com.google.gson.annotations.SerializedName;

/**
 * Request body of the account calls. Fields a constructor does not set stay null and are left out
 * of the JSON.
 */
public class User {

    @SerializedName("displayName")
    private String displayName;
    @SerializedName("email")
    private String email;
    @SerializedName("phoneNumber")
    private String phoneNumber;
    @SerializedName("password")
    private String password;
    @SerializedName("confirmPassword")
    private String confirmPassword;
    @SerializedName("deviceToken")
    private String deviceToken;
    /**
     * Set only by the second and third constructors.
     */
    @SerializedName("code")
    private String code;

    public User(String email) {
        this.email = email;
    }

    public User(String email, String code) {
        this.email = email;
        this.code = code;
    }

    public User(String email, String code, String password) {
        this.email = email;
        this.code = code;
        this.password = password;
    }

    /**
     * The only constructor that sets displayName, phoneNumber, confirmPassword and deviceToken,
     * and it leaves code null.
     */
    public User(String displayName, String email, String phoneNumber, String password, String confirmPassword, String deviceToken) {
        this.displayName = displayName;
        this.email = email;
        this.phoneNumber = phoneNumber;
        this.password = password;
        this.confirmPassword = confirmPassword;
        this.deviceToken = deviceToken;
    }
}
