/*
 * Names configuration properties, each with a default value string. getEnum finds a constant by
 * exact name.
 */
package com.obroro.apphostauth.entity;

import java.util.stream.Stream;

public enum EPropertyName {
    // EMAIL PROPERTIES

    SMTP_HOST(""),
    SMTP_PORT("587"),
    SMTP_USERNAME(""),
    SMTP_PASSWORD(""),
    PASSWORD_RECOVERY_EMAIL(""),
    // HTTPS Config
    HTTPS("false"),
    JKS_PASSWORD(""),
    // Licenças
    LICENSES("0"),
    LICENSES_KEY("");

    private final String defaultValue;

    EPropertyName(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Matching is case-sensitive; an unknown or null name returns null instead of throwing.
     */
    public static EPropertyName getEnum(String name) {
        return Stream.of(EPropertyName.values())
                .filter(e -> e.name().equals(name))
                .findAny()
                .orElse(null);
    }
}
