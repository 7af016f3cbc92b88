/*
 * Outgoing contact message whose four strings are set once in the constructor and serialized by
 * Gson under the keys displayName, title, email and message; the class has no getters.
 */
package net.dorrerex.yosar.Modules;

import com.google.gson.annotations.SerializedName;

public class ContactUsMessage {

    @SerializedName("displayName")
    private String name;
    @SerializedName("title")
    private String messageTitle;
    @SerializedName("email")
    private String email;
    @SerializedName("message")
    private String messageBody;

    public ContactUsMessage(String name, String messageTitle, String email, String messageBody){
        this.name = name;
        this.messageTitle = messageTitle;
        this.email = email;
        this.messageBody = messageBody;
    }

}
