/*
 * Reads the bearer token of each request, has JwtService check its signature and expiry, and puts
 * an authentication built from its claims into the security context for the later authorization
 * step. A missing, malformed or refused token leaves the context empty and the request still goes
 * on, so it is the security rules, not this filter, that then deny access.
 */
package com.obroro.apphostauth.config.security.filter;

import com.obroro.apphostauth.service.JwtService;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Authenticates a request that carries "Authorization: Bearer <token>": the principal is the user's
 * id and the authorities are the roles written in the token.
 */
public class JAuthorizationFilter extends OncePerRequestFilter {

    private static final String PREFIX = "Bearer ";

    private final Logger LOG = LoggerFactory.getLogger(JAuthorizationFilter.class);
    private final JwtService jwtService;

    public JAuthorizationFilter(final JwtService jwtService) {
        this.jwtService = jwtService;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
        String header = request.getHeader("Authorization");

        // Headers without the exact "Bearer " prefix, lower-case spellings included, pass on
        // untouched.
        if (header != null && header.startsWith(PREFIX)) {
            try {
                // parseToken throws JwtException for a bad signature or an expired token, and the
                // catch below takes it.
                Claims claims = jwtService.parseToken(header.substring(PREFIX.length()));
                // The roles claim is read as a raw list of role names, as JwtService writes them;
                // e.g. ["ROLE_ADMIN"] becomes one ROLE_ADMIN authority for @Secured to match.
                List<SimpleGrantedAuthority> authorities = ((List<?>) claims.get("roles", List.class)).stream()
                        .map(role -> new SimpleGrantedAuthority(role.toString()))
                        .collect(Collectors.toList());

                SecurityContextHolder.getContext().setAuthentication(
                        new UsernamePasswordAuthenticationToken(claims.get("id", Long.class), null, authorities));
            } catch (JwtException e) {
                // A refused token only shows in the debug log, so the caller gets the
                // authorization rules' answer, e.g. 403, instead.
                LOG.debug("Token recusado: {}", e.getMessage());
            }
        }

        // Reached for every request, authenticated or not, so open paths such as the login still
        // get to their handlers.
        chain.doFilter(request, response);
    }
}
