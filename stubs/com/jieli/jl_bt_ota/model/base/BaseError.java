/*
 * Stand-in for the vendor's OTA library (com.jieli.jl_bt_ota), which no registry serves: a small
 * working replacement written from this app's calls. It does not speak the vendor's protocol.
 */
package com.jieli.jl_bt_ota.model.base;

/**
 * An upgrade error: a sub-code that tells its kind and a message that tells why.
 */
public class BaseError {

    private final int m_nSubCode;
    private final String m_strMessage;

    public BaseError(int subCode, String message) {
        m_nSubCode = subCode;
        m_strMessage = message;
    }

    public int getSubCode() {
        return m_nSubCode;
    }

    @Override
    public String toString() {
        return "BaseError{subCode=" + m_nSubCode + ", message='" + m_strMessage + "'}";
    }
}
