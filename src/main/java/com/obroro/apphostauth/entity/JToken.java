/*
 * Request body of the token check, carrying the token string under the JSON key "secret".
 */
package com.obroro.apphostauth.entity;

public class JToken {

    private String secret;

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }
}
