/*
 * Holds parameters for a batch change to users: a tag, a role set, and one role per module. It
 * holds no logic; getters and setters read and write the fields directly, and any field may be
 * null.
 */
package com.obroro.apphostauth.dto;

import com.obroro.apphostauth.entity.ERole;

import java.util.Set;

public class JUserBatchParametersDTO {

    private String tag;
    /**
     * Same shape as the JUser role set that login replaces with a one-element set for the chosen
     * module.
     */
    private Set<ERole> userRole;
    /**
     * At login the GENERAL module maps to this role, through the switch's default branch.
     */
    private ERole generalRole;
    /**
     * Each per-module field name equals the string of the EModule constant for that module, for
     * example ULTRA_REC carries "ultraRecRole".
     */
    private ERole ultraRecRole;
    private ERole voiceMailRole;
    private ERole userManagerRole;
    private ERole phoneReportRole;
    private ERole phoneAnalyticsRole;
    private ERole guestCenterRole;
    private ERole phonebookRole;
    private ERole contactMessageRole;
    /**
     * EModule also names fluxGeneralRole, fluxLrecRole and fluxLcdrRole, which have no field in
     * this class.
     */
    private ERole fluxManagerRole;
    private ERole callCenterAgentRole;
    private ERole callCenterSupervisorRole;


    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public Set<ERole> getUserRole() {
        return userRole;
    }

    /**
     * The caller's set is stored as given, not copied, so later changes to it show through this
     * object.
     */
    public void setUserRole(Set<ERole> userRole) {
        this.userRole = userRole;
    }

    public ERole getGeneralRole() {
        return generalRole;
    }

    public void setGeneralRole(ERole generalRole) {
        this.generalRole = generalRole;
    }

    public ERole getUltraRecRole() {
        return ultraRecRole;
    }

    public void setUltraRecRole(ERole ultraRecRole) {
        this.ultraRecRole = ultraRecRole;
    }

    public ERole getVoiceMailRole() {
        return voiceMailRole;
    }

    public void setVoiceMailRole(ERole voiceMailRole) {
        this.voiceMailRole = voiceMailRole;
    }

    public ERole getUserManagerRole() {
        return userManagerRole;
    }

    public void setUserManagerRole(ERole userManagerRole) {
        this.userManagerRole = userManagerRole;
    }

    public ERole getPhoneReportRole() {
        return phoneReportRole;
    }

    public void setPhoneReportRole(ERole phoneReportRole) {
        this.phoneReportRole = phoneReportRole;
    }

    public ERole getPhoneAnalyticsRole() {
        return phoneAnalyticsRole;
    }

    public void setPhoneAnalyticsRole(ERole phoneAnalyticsRole) {
        this.phoneAnalyticsRole = phoneAnalyticsRole;
    }

    public ERole getGuestCenterRole() {
        return guestCenterRole;
    }

    public void setGuestCenterRole(ERole guestCenterRole) {
        this.guestCenterRole = guestCenterRole;
    }

    public ERole getPhonebookRole() {
        return phonebookRole;
    }

    public void setPhonebookRole(ERole phonebookRole) {
        this.phonebookRole = phonebookRole;
    }

    public ERole getContactMessageRole() {
        return contactMessageRole;
    }

    public void setContactMessageRole(ERole contactMessageRole) {
        this.contactMessageRole = contactMessageRole;
    }

    public ERole getFluxManagerRole() {
        return fluxManagerRole;
    }

    public void setFluxManagerRole(ERole fluxManagerRole) {
        this.fluxManagerRole = fluxManagerRole;
    }

    public ERole getCallCenterAgentRole() {
        return callCenterAgentRole;
    }

    public void setCallCenterAgentRole(ERole callCenterAgentRole) {
        this.callCenterAgentRole = callCenterAgentRole;
    }

    public ERole getCallCenterSupervisorRole() {
        return callCenterSupervisorRole;
    }

    public void setCallCenterSupervisorRole(ERole callCenterSupervisorRole) {
        this.callCenterSupervisorRole = callCenterSupervisorRole;
    }
}
