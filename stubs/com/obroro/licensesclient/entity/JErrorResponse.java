/*
 * Stand-in for the licence client library com.obroro.licensesclient, which is not available here.
 * The licence server's refusal.
 */
package com.obroro.licensesclient.entity;

public class JErrorResponse {

    private final String message;

    public JErrorResponse(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
