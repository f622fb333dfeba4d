// Stand-in for the Facebook SDK (sign-in and sharing services that cannot be had here): nobody is
// signed in by itself; its activities are started for a result, and the results that come back
// are routed to the registered callbacks. It logs what it is handed.
package com.facebook;

public final class AccessToken {
    private static AccessToken s_Current;
    private final String m_Token;

    public AccessToken(String token) {
        m_Token = token;
    }

    public String getToken() {
        return m_Token;
    }

    public static AccessToken getCurrentAccessToken() {
        return s_Current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        s_Current = token;
    }
}
