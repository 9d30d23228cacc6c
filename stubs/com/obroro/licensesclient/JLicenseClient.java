/*
 * Stand-in for the licence client library com.obroro.licensesclient, which is not available here.
 * There is no licence server to ask, so every serial key is refused.
 */
package com.obroro.licensesclient;

import com.obroro.licensesclient.entity.JLicense;
import com.obroro.licensesclient.entity.JErrorResponse;

public class JLicenseClient {

    /**
     * Checks a serial key against the licence server and gives the licence it grants.
     */
    public JLicense check(String serialKey) throws JLicenseException {
        throw new JLicenseException(new JErrorResponse("Licence server unavailable: serial key refused"));
    }
}
