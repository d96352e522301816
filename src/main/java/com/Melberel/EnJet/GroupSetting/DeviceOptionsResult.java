/*
 * Pairs a discovered device with the error from requesting its data and with its apply status. The
 * request error is set only through the constructor and read through a getter. The apply status
 * also has a setter, so it can be changed after construction.
 */
package com.Melberel.EnJet.GroupSetting;

import com.Melberel.EnJet.storage.BonjourDeviceInfo;

public class DeviceOptionsResult {
    public BonjourDeviceInfo bonjourDeviceInfo     = null;
    /**
     * Package-private with no setter, so only code in this package can change it after
     * construction.
     */
    RequestErrorCode          errorCode            = null;
    ApplyStatus applyStatus       = null;
    public DeviceOptionsResult (BonjourDeviceInfo bonjourDeviceInfo, RequestErrorCode errorCode, ApplyStatus applyStatus) {
        this.bonjourDeviceInfo = bonjourDeviceInfo;
        this.errorCode = errorCode;
        this.applyStatus = applyStatus;
    }

    public RequestErrorCode getRequestErrorCode() {
        return errorCode;
    }

    public ApplyStatus getApplyStatus() {
        return applyStatus;
    }

    public void setApplyStatus(ApplyStatus status) {
        this.applyStatus = status;
    }

    public enum RequestErrorCode {
        NO_ERROR,
        LOGIN_FAIL,
        LOGIN_ACCOUNT_FAIL,
        DEVCAP_FAIL,
        ETHINFO_FAIL,
        GPSINFO_FAIL,
        RADIOINFO_FAIL,
        SPANNINGTREE_FAIL,
        SSIDCONFIG_FAIL,
        STACONFIG_FAIL,
        SYSINFO_FAIL,
        WDSLINK_FAIL,
        APPLY_FAIL,
    }
    public enum ApplyStatus {
        MISSING_DATA,
        QUERYING,
        DATA_BROKEN,
        STANDBY,
        APPLYING,
        APPLYING_LAST,
        DONE,
        INTERRUPTED,
        ERROR,
    }
}
