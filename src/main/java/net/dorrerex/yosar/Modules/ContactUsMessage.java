package net.dorrerex.yosar.Modules;

import c.d.b.v.c_2;

/**
 * Fields are set once in the constructor. There are no getters or setters.
 */
public class ContactUsMessage {

    @c_2("displayName")
    private String name;
    @c_2("title")
    private String messageTitle;
    @c_2("email")
    private String email;
    @c_2("message")
    private String messageBody;

    public ContactUsMessage(String name, String messageTitle, String email, String messageBody){
        this.name = name;
        this.messageTitle = messageTitle;
        this.email = email;
        this.messageBody = messageBody;
    }

}
