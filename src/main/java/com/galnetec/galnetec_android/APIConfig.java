/*
 * Holds the on/off switches for each tracking feature, every one starting as true, and other code
 * reads them before doing that kind of tracking. For example, the crash handler checks the memory
 * flag before saving memory data, and the dispatcher checks the crash flag before sending crashes.
 */
package com.galnetec.galnetec_android;

public class APIConfig {
    private boolean isUnInstallTrackingEnable = true;
    private boolean isMemoryTrackingEnable = true;
    private boolean isANRTrackingEnable = true;
    private boolean isCompetitorTrackingEnable = true;
    private boolean isLocationTrackingEnable = true;
    private boolean isNetworkCarrierTrackingEnable = true;
    private boolean isEmailTrackingEnable = true;
    private boolean isPhoneNumberTrackingEnable = true;
    private boolean isCrashTrackingEnable = true;

    /**
     * Email, phone number and uninstall tracking are the only flags with public getter and setter
     * pairs, so these are the ones a host app can turn off.
     */
    public boolean isEmailTrackingEnable() {
        return isEmailTrackingEnable;
    }

    public void setEmailTrackingEnable(boolean isEmailTrackingEnable) {
        this.isEmailTrackingEnable = isEmailTrackingEnable;
    }

    public boolean isPhoneNumberTrackingEnable() {
        return isPhoneNumberTrackingEnable;
    }

    public void setPhoneNumberTrackingEnable(boolean isPhoneNumberTrackingEnable) {
        this.isPhoneNumberTrackingEnable = isPhoneNumberTrackingEnable;
    }

    /**
     * The getters from here through isANRTrackingEnable are package-private and have no setters.
     * Their private fields are never assigned after initialisation, so each of them returns true.
     */
    boolean isLocationTrackingEnable() {
        return isLocationTrackingEnable;
    }

    boolean isNetworkCarrierTrackingEnable() {
        return isNetworkCarrierTrackingEnable;
    }

    boolean isCrashTrackingEnable() {
        return isCrashTrackingEnable;
    }

    boolean isCompetitorTrackingEnable() {
        return isCompetitorTrackingEnable;
    }

    boolean isMemoryTrackingEnable() {
        return isMemoryTrackingEnable;
    }

    boolean isANRTrackingEnable() {
        return isANRTrackingEnable;
    }

    public boolean isUnInstallTrackingEnable() {
        return isUnInstallTrackingEnable;
    }

    public void setUnInstallTrackingEnable(boolean isUnInstallTrackingEnable) {
        this.isUnInstallTrackingEnable = isUnInstallTrackingEnable;
    }

}
