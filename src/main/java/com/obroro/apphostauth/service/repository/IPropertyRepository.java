/*
 * Spring Data repository for the settings, keyed by EPropertyName, with a derived lookup and a
 * bulk update query.
 */
package com.obroro.apphostauth.service.repository;

import com.obroro.apphostauth.entity.EPropertyName;
import com.obroro.apphostauth.entity.JProperty;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface IPropertyRepository extends JpaRepository<JProperty, EPropertyName> {
    /**
     * Derived query on the name; returns null when no row has that name.
     */
    JProperty findValueByName(EPropertyName name);

    /**
     * Returns the number of rows changed: 0 when the name is not stored yet.
     */
    @Modifying
    @Transactional
    @Query("UPDATE JProperty p set p.value=:value where p.name=:name")
    int update(@Param("name") EPropertyName name, @Param("value") String value);
}
