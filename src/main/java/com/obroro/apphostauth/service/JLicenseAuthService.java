/*
 * Holds license state in memory for the application: the license, the error response from a
 * license check, and the serial key. As a Spring singleton bean, one instance and its fields are
 * shared by every caller. Each getter returns null until its setter has been called.
 */
package com.obroro.apphostauth.service;

import com.obroro.licensesclient.entity.JErrorResponse;
import com.obroro.licensesclient.entity.JLicense;

import org.springframework.stereotype.Service;

@Service
public class JLicenseAuthService {

    private JLicense lic;
    private JErrorResponse licError;
    private String serialKey;

    public JLicense getLic() {
        return lic;
    }

    public void setLic(JLicense lic) {
        this.lic = lic;
    }

    public JErrorResponse getLicError() {
        return licError;
    }

    public void setLicError(JErrorResponse licError) {
        this.licError = licError;
    }

    public String getSerialKey() {
        return serialKey;
    }

    public void setSerialKey(String serialKey) {
        this.serialKey = serialKey;
    }

}
