/*
 * Stand-in for the licence client library com.obroro.licensesclient, which is not available here.
 * Thrown when the licence server refuses a serial key.
 */
package com.obroro.licensesclient;

import com.obroro.licensesclient.entity.JErrorResponse;

public class JLicenseException extends Exception {

    private final JErrorResponse errorResponse;

    public JLicenseException(JErrorResponse errorResponse) {
        super(errorResponse.getMessage());
        this.errorResponse = errorResponse;
    }

    public JErrorResponse getErrorResponse() {
        return errorResponse;
    }
}
