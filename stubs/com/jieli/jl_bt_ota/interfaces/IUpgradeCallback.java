/*
 * Stand-in for the vendor's OTA library (com.jieli.jl_bt_ota), which no registry serves: a small
 * working replacement written from this app's calls. It does not speak the vendor's protocol.
 */
package com.jieli.jl_bt_ota.interfaces;

import com.jieli.jl_bt_ota.model.base.BaseError;

/**
 * Progress of one firmware upgrade.
 */
public interface IUpgradeCallback {
    void onStartOTA();

    void onNeedReconnect(String addr);

    /** progress is the percentage of the firmware sent so far. */
    void onProgress(int type, float progress);

    void onStopOTA();

    void onCancelOTA();

    void onError(BaseError error);
}
