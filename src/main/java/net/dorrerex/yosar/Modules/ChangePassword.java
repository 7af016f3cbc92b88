/*
 * Carries three password strings that Gson writes under the keys shown. It has no getters or
 * setters, so it is only built by its constructor and then serialised.
 */
package net.dorrerex.yosar.Modules;

import com.google.gson.annotations.SerializedName;

/**
 * Request body of ChangePassword.
 */
public class ChangePassword {

    @SerializedName("oldPassword")
    private String oldPassword;
    @SerializedName("newPassword")
    private String newPassword;
    @SerializedName("confirmPassword")
    private String confirmPassword;

    public ChangePassword(String oldPassword, String newPassword, String confirmPassword) {
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
        this.confirmPassword = confirmPassword;
    }
}
