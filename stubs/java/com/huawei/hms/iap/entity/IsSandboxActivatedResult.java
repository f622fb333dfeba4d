// Stand-in for Huawei In-App Purchases (a billing service that cannot be had here); it answers
// unpaid, asynchronously on the main thread, and logs what it is handed.
package com.huawei.hms.iap.entity;

public class IsSandboxActivatedResult {
    private final boolean m_IsSandboxUser;
    private final boolean m_IsSandboxApk;
    private final String m_ErrMsg;

    public IsSandboxActivatedResult(boolean isSandboxUser, boolean isSandboxApk, String errMsg) {
        m_IsSandboxUser = isSandboxUser;
        m_IsSandboxApk = isSandboxApk;
        m_ErrMsg = errMsg;
    }

    public Boolean getIsSandboxUser() { return m_IsSandboxUser; }
    public Boolean getIsSandboxApk() { return m_IsSandboxApk; }
    public String getErrMsg() { return m_ErrMsg; }
}
