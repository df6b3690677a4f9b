/*
 * Stand-in for the BPM product's com.dsc.nana.util.MailUtil: sends one mail over SMTP with javax.mail.
 */
package com.dsc.nana.util;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class MailUtil {

    public void sendMail(String pMailServerAddress, String pUserId, String pPassword, String pSubject,
            String pMessage, String pAddress, String pSenderAddress) throws MessagingException {
        Properties tProperties = new Properties();
        tProperties.put("mail.smtp.host", pMailServerAddress);
        Session tSession = Session.getInstance(tProperties);
        MimeMessage tMessage = new MimeMessage(tSession);
        tMessage.setFrom(new InternetAddress(pSenderAddress));
        tMessage.setRecipient(Message.RecipientType.TO, new InternetAddress(pAddress));
        tMessage.setSubject(pSubject, "UTF-8");
        tMessage.setText(pMessage, "UTF-8");
        Transport.send(tMessage);
    }
}
