package com.obroro.apphostauth.entity;

/**
 * Constant names must equal the upper-cased nameModule sent at login, because valueOf is exact.
 * Each string is the camelCase name of that module's role property. FLUX_ALARM through FLUX_UPDATE
 * have no role of their own and share fluxGeneralRole, as at login.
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
    FLUX_ALARM("fluxGeneralRole"),
    FLUX_ANALYZER("fluxGeneralRole"),
    FLUX_DASHBOARD("fluxGeneralRole"),
    FLUX_FIREWALL("fluxGeneralRole"),
    FLUX_LICENSE("fluxGeneralRole"),
    FLUX_UPDATE("fluxGeneralRole"),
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
