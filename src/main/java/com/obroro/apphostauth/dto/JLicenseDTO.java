/*
 * Holds the licence figures the licence info endpoint answers with. All three are set from
 * outside, so nothing here makes available equal total minus used.
 */
package com.obroro.apphostauth.dto;

public class JLicenseDTO {

    private long totalLicenses;
    private long usedLicenses;
    /**
     * In the test, a licence of 10 with one user counted reads total 10, used 1 and available 9.
     */
    private long availableLicenses;

    public long getTotalLicenses() {
        return totalLicenses;
    }

    public void setTotalLicenses(long totalLicenses) {
        this.totalLicenses = totalLicenses;
    }

    public long getUsedLicenses() {
        return usedLicenses;
    }

    public void setUsedLicenses(long usedLicenses) {
        this.usedLicenses = usedLicenses;
    }

    public long getAvailableLicenses() {
        return availableLicenses;
    }

    public void setAvailableLicenses(long availableLicenses) {
        this.availableLicenses = availableLicenses;
    }
}
