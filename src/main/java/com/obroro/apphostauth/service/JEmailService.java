/*
 * Sends a plain-text message through the shared JavaMailSender bean, so changes made to that
 * sender's host or port apply to the next send.
 */
package com.obroro.apphostauth.service;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.stereotype.Service;

@Service
public class JEmailService {

    @Autowired
    private JavaMailSender emailSender;

    public void sendSimpleMessage(String to, String subject, String text) {
        SimpleMailMessage message = new SimpleMailMessage();
        message.setTo(to);
        message.setSubject(subject);
        message.setText(text);
        // Mail server failures come out of here as the sender's exceptions; the test shows that a
        // stopped server makes the test mail answer 400.
        emailSender.send(message);
    }
}
