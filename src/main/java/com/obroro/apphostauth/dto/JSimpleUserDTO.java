/*
 * Plain data class with no password, so the login and token check answers never expose one. The
 * tests show that its roles are those of the module chosen at login, e.g. only ROLE_NORMAL when
 * the ultra_rec module is asked for.
 */
package com.obroro.apphostauth.dto;

import com.obroro.apphostauth.entity.ERole;

import java.util.Set;

/**
 * The user summary given by the login and the token check.
 */
public class JSimpleUserDTO {

    private Long id;
    private String name;
    private String username;
    private String email;
    /**
     * Written out as enum names, e.g. ["ROLE_ADMIN"]; being a set, each role appears at most once.
     */
    private Set<ERole> userRole;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Set<ERole> getUserRole() {
        return userRole;
    }

    public void setUserRole(Set<ERole> userRole) {
        this.userRole = userRole;
    }
}
