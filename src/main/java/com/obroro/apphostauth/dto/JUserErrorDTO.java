/*
 * Holds the message and the offending field of a refused user save, e.g. "Duplicate key" with
 * field "username".
 */
package com.obroro.apphostauth.dto;

public class JUserErrorDTO {

    private String message;
    private String field;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }
}
