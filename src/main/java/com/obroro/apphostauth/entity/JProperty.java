/*
 * Persists one setting per row, keyed by the enum constant. Instances come only from the two
 * factories, since the fields have no setters.
 */
package com.obroro.apphostauth.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * One setting, stored under the name of its EPropertyName.
 */
@Entity
@Table(name = "property")
public class JProperty {

    @Id
    @Enumerated(EnumType.STRING)
    private EPropertyName name;

    @Column
    private String value;

    public static JProperty of(EPropertyName name, String value) {
        JProperty property = new JProperty();
        property.name = name;
        property.value = value;
        return property;
    }

    /**
     * Builds a row holding the default that the enum constant itself supplies.
     */
    public static JProperty withDefaultValue(EPropertyName name) {
        return of(name, name.getDefaultValue());
    }

    public EPropertyName getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
