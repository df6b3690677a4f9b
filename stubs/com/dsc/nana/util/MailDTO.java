/*
 * Stand-in for the BPM product's com.dsc.nana.util.MailDTO: one mail to send.
 */
package com.dsc.nana.util;

public class MailDTO {
    private String subject;
    private String message;
    private String address;
    private String sender;

    public MailDTO(String pSubject, String pMessage, String pAddress, String pSender) {
        subject = pSubject;
        message = pMessage;
        address = pAddress;
        sender = pSender;
    }

    public String getSubject() {
        return subject;
    }

    public String getMessage() {
        return message;
    }

    public String getAddress() {
        return address;
    }
}
