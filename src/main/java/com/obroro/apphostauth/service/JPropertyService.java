/*
 * Reads and writes application settings keyed by EPropertyName through IPropertyRepository. A
 * setting that is absent or empty is replaced with its default, so the typed getters always work
 * from some value.
 */
package com.obroro.apphostauth.service;

import com.obroro.apphostauth.entity.EPropertyName;
import com.obroro.apphostauth.entity.JProperty;
import com.obroro.apphostauth.service.repository.IPropertyRepository;

import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class JPropertyService {

    private static final Logger log = LoggerFactory.getLogger(JPropertyService.class);

    @Autowired
    private IPropertyRepository repository;

    /**
     * A missing row and a row with an empty value are treated the same way: both return
     * JProperty.withDefaultValue for that name.
     */
    public JProperty findValueByPropertie(EPropertyName propertie) {
        log.trace("Buscando valor da propriedade: {}", propertie);
        JProperty found = repository.findValueByName(propertie);
        if (found != null && !StringUtils.isEmpty(found.getValue())) {
            return found;
        } else {
            return JProperty.withDefaultValue(propertie);
        }
    }

    public void save(JProperty property) {
        repository.save(property);
    }

    public void upsert(JProperty settings) {
        // update returns the number of rows it changed. Any count other than exactly 1, such as 0
        // when no row exists yet, falls through to save, which inserts the setting.
        if (repository.update(settings.getName(), settings.getValue()) != 1) {
            repository.save(settings);
        }
    }

    public Map<String, String> getAllProperties() {
        // Every enum constant is resolved, defaults included. The map key is the constant's name
        // in lower case, so SMTP_HOST becomes "smtp_host". Collectors.toMap throws if any value is
        // null.
        return Stream.of(EPropertyName.values()).map(this::findValueByPropertie).collect(Collectors.toMap(p -> p.getName().name().toLowerCase(), p -> p.getValue()));
    }

    public String getRecoveryEmail() {
        return findValueByPropertie(EPropertyName.PASSWORD_RECOVERY_EMAIL).getValue();
    }

    public String getSMTPHost() {
        return findValueByPropertie(EPropertyName.SMTP_HOST).getValue();
    }

    public int getSMTPPort() {
        // Integer.parseInt throws NumberFormatException when the stored or default value is not a
        // whole number.
        return Integer.parseInt(findValueByPropertie(EPropertyName.SMTP_PORT).getValue());
    }

    public String getSMTPUsername() {
        return findValueByPropertie(EPropertyName.SMTP_USERNAME).getValue();
    }

    public String getSMTPPassword() {
        return findValueByPropertie(EPropertyName.SMTP_PASSWORD).getValue();
    }

    public long getLincenses() {
        // The Long is unboxed to long, and a non-numeric value throws NumberFormatException.
        return Long.valueOf(findValueByPropertie(EPropertyName.LICENSES).getValue());
    }

    public String getLincensesKey() {
        return findValueByPropertie(EPropertyName.LICENSES_KEY).getValue();
    }

}
