// Stand-in for the Facebook SDK (sign-in and sharing services that cannot be had here): nobody is
// signed in by itself; its activities are started for a result, and the results that come back
// are routed to the registered callbacks. It logs what it is handed.
package com.facebook.login;

import com.facebook.AccessToken;

public final class LoginResult {
    private final AccessToken m_AccessToken;

    public LoginResult(AccessToken accessToken) {
        m_AccessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return m_AccessToken;
    }
}
