/*
 * Builds signed tokens from a JUser and reads them back. The HMAC key comes from the jwt.secret
 * property and the lifetime from jwt.expiration. JAuthorizationFilter calls parseToken on each
 * request, while checkToken also loads the user's current record by the id claim.
 */
package com.obroro.apphostauth.service;

import com.obroro.apphostauth.entity.JUser;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.Date;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Signs and checks the tokens. A token holds the user's id, username and the roles the user held
 * when it was made.
 */
@Service
public class JwtService {

    @Autowired
    private JUserService userService;

    @Value("${jwt.secret}")
    private String secret;

    /** Lifetime of a token, in milliseconds. */
    @Value("${jwt.expiration}")
    private long expiration;

    public String generateToken(JUser user) {
        return Jwts.builder()
                .setSubject(user.getUsername())
                .claim("id", user.getId())
                .claim("roles", user.getUserRole().stream().map(Enum::name).collect(Collectors.toList()))
                .setIssuedAt(new Date())
                .setExpiration(new Date(System.currentTimeMillis() + expiration))
                .signWith(key())
                .compact();
    }

    /**
     * Throws a JwtException (ExpiredJwtException among them) when the token is not valid.
     */
    public Claims parseToken(String token) {
        return Jwts.parserBuilder().setSigningKey(key()).build().parseClaimsJws(token).getBody();
    }

    public JUser checkToken(String token) {
        // The user is reloaded from the store, so the result shows current data and not the claims
        // written at login.
        return userService.findOne(parseToken(token).get("id", Long.class)).get();
    }

    private Key key() {
        // hmacShaKeyFor rejects keys shorter than 256 bits, so jwt.secret needs at least 32 UTF-8
        // bytes.
        return Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8));
    }
}
