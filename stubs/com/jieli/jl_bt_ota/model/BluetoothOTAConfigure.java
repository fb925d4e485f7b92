/*
 * Stand-in for the vendor's OTA library (com.jieli.jl_bt_ota), which no registry serves: a small
 * working replacement written from this app's calls. It does not speak the vendor's protocol.
 */
package com.jieli.jl_bt_ota.model;

/**
 * Settings of the OTA manager. This stand-in reads the MTU and the firmware path; the others are
 * kept as given.
 */
public class BluetoothOTAConfigure {

    private int m_nPriority;
    private boolean m_boUseAuthDevice;
    private int m_nBleIntervalMs;
    private int m_nMtu;
    private int m_nTimeoutMs;
    private boolean m_boUseJLServer;
    private boolean m_boUseReconnect;
    private String m_strFirmwareFilePath;

    public void setPriority(int priority) {
        m_nPriority = priority;
    }

    public void setUseAuthDevice(boolean useAuthDevice) {
        m_boUseAuthDevice = useAuthDevice;
    }

    public void setBleIntervalMs(int bleIntervalMs) {
        m_nBleIntervalMs = bleIntervalMs;
    }

    public int getMtu() {
        return m_nMtu;
    }

    public void setMtu(int mtu) {
        m_nMtu = mtu;
    }

    public void setTimeoutMs(int timeoutMs) {
        m_nTimeoutMs = timeoutMs;
    }

    public void setUseJLServer(boolean useJLServer) {
        m_boUseJLServer = useJLServer;
    }

    public void setUseReconnect(boolean useReconnect) {
        m_boUseReconnect = useReconnect;
    }

    public String getFirmwareFilePath() {
        return m_strFirmwareFilePath;
    }

    public void setFirmwareFilePath(String firmwareFilePath) {
        m_strFirmwareFilePath = firmwareFilePath;
    }
}
