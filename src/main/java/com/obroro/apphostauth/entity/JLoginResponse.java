/*
 * Immutable pair made once per successful login; the tests read its token as $.token and the
 * summary under $.user.
 */
package com.obroro.apphostauth.entity;

import com.obroro.apphostauth.dto.JSimpleUserDTO;

/**
 * The answer of the login: the user summary and its token.
 */
public class JLoginResponse {

    private final JSimpleUserDTO user;
    private final String token;

    public JLoginResponse(JSimpleUserDTO user, String token) {
        this.user = user;
        this.token = token;
    }

    public JSimpleUserDTO getUser() {
        return user;
    }

    public String getToken() {
        return token;
    }
}
