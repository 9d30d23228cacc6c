/*
 * Declares the four access levels and a filter that keeps those ranked below admin.
 */
package com.obroro.apphostauth.entity;

import java.util.stream.Stream;

/**
 * Access levels, highest first: the order of declaration is the order of precedence.
 */
public enum ERole {
    ROLE_ROOT,
    ROLE_ADMIN,
    ROLE_ADVANCED,
    ROLE_NORMAL;

    /**
     * The roles an advanced user may see: every role but root and admin.
     */
    public static ERole[] getAvailableRolesForAdvanced() {
        // values() keeps declaration order, so the result is always ROLE_ADVANCED, then
        // ROLE_NORMAL.
        return Stream.of(values()).filter(role -> role != ROLE_ROOT && role != ROLE_ADMIN).toArray(ERole[]::new);
    }
}
