/*
 * Builds the one filter chain that every request passes. A token filter placed ahead of the
 * username-password stage turns a bearer token into an authentication. JAuthenticationFilter
 * handles the login with the AuthenticationManager, JwtService and JUserService. @Secured checks
 * are switched on, so the per-role limits of each endpoint are set on the controllers, not here.
 */
package com.obroro.apphostauth.config.security;

import com.obroro.apphostauth.config.security.filter.JAuthenticationFilter;
import com.obroro.apphostauth.config.security.filter.JAuthorizationFilter;
import com.obroro.apphostauth.service.JUserService;
import com.obroro.apphostauth.service.JwtService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.annotation.authentication.configuration.AuthenticationConfiguration;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

/**
 * Stateless security: the login, the token check and the error page (which carries their
 * statuses) are open, every other path needs a token.
 * The AuthenticationManager is built from the UserDetailsService (JUserService) and the
 * PasswordEncoder (JPasswordService) beans.
 */
@Configuration
@EnableGlobalMethodSecurity(securedEnabled = true)
public class JWebSecurityConfig {

    @Bean
    public SecurityFilterChain filterChain(HttpSecurity http, AuthenticationConfiguration authenticationConfiguration,
            JwtService jwtService, JUserService userService) throws Exception {
        // CSRF protection is off and no session is ever created, so each request must carry its
        // own token and nothing is remembered between calls.
        http.csrf().disable()
                .sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS)
                .and()
                .authorizeRequests()
                .antMatchers(HttpMethod.POST, "/api/v1/token", "/api/v1/token/valid").permitAll()
                .antMatchers("/error").permitAll()
                .anyRequest().authenticated()
                .and()
                .addFilter(new JAuthenticationFilter(authenticationConfiguration.getAuthenticationManager(), jwtService, userService))
                .addFilterBefore(new JAuthorizationFilter(jwtService), UsernamePasswordAuthenticationFilter.class);
        return http.build();
    }
}
