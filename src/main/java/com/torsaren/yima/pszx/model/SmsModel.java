/*
 * Mutable bean holding a phone number and message content; both fields are null until set.
 */
package com.torsaren.yima.pszx.model;

public class SmsModel {
    private String phone;
    private String content;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
