package com.obroro.apphostauth.entity;

/**
 * Constant names must equal the upper-cased nameModule sent at login, because valueOf is exact.
 * Each string is the camelCase name of that module's role property. At login, FLUX_ALARM through
 * FLUX_UPDATE all use fluxGeneralRole instead of their own names.
 */
public enum EModule {
    GENERAL("generalRole"),
    FLUX_GENERAL("fluxGeneralRole"),
    ULTRA_REC("ultraRecRole"),
    VOICE_MAIL("voiceMailRole"),
    USER_MANAGER("userManagerRole"),
    PHONE_REPORT("phoneReportRole"),
    PHONE_ANALYTICS("phoneAnalyticsRole"),
    GUEST_CENTER("guestCenterRole"),
    PHONE_BOOK("phonebookRole"),
    CONTACT_MESSAGE("contactMessageRole"),
    FLUX_MANAGER("fluxManagerRole"),
    FLUX_LREC("fluxLrecRole"),
    FLUX_LCDR("fluxLcdrRole"),
    FLUX_ALARM("fluxAlarmRole"),
    FLUX_ANALYZER("fluxAnalyzerRole"),
    FLUX_DASHBOARD("fluxDashboardRole"),
    FLUX_FIREWALL("fluxFirewallRole"),
    FLUX_LICENSE("fluxLicenseRole"),
    FLUX_UPDATE("fluxUpdateRole"),
    CALL_CENTER_AGENT("callCenterAgentRole"),
    CALL_CENTER_SUPERVISOR("callCenterSupervisorRole");

    private final String name;

    EModule(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
