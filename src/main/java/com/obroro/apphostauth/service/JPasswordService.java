/*
 * Named wrappers over the inherited encode and matches, using the encoder's default settings.
 */
package com.obroro.apphostauth.service;

import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Service;

/**
 * BCrypt hashing of passwords. Being the application's PasswordEncoder, it is also the check that
 * the login's AuthenticationManager uses.
 */
@Service
public class JPasswordService extends BCryptPasswordEncoder {

    public String hashPassword(String password) {
        // Each call uses a new salt, so hashing one password twice gives two different strings;
        // use checkPassword to compare, not string equality.
        return encode(password);
    }

    public boolean checkPassword(String password, String hashedPassword) {
        return matches(password, hashedPassword);
    }
}
