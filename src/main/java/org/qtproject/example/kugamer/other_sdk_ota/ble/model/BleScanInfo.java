package org.qtproject.example.kugamer.other_sdk_ota.ble.model;

/**
 * What a scan saw of a device: its signal strength and raw advertisement.
 */
public class BleScanInfo {
    public final int m_nRssi;
    public final byte[] m_arrRawData;

    public BleScanInfo(int rssi, byte[] rawData) {
        m_nRssi = rssi;
        m_arrRawData = rawData;
    }
}
