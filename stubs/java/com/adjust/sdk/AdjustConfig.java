// Stand-in for the Adjust SDK (ad attribution, a service that cannot be had here): it logs what it
// is handed.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    final String m_AppToken;
    final String m_Environment;
    LogLevel m_LogLevel = LogLevel.INFO;

    public AdjustConfig(Context context, String appToken, String environment) {
        m_AppToken = appToken;
        m_Environment = environment;
    }

    public void setLogLevel(LogLevel logLevel) {
        m_LogLevel = logLevel;
    }

    @Override
    public String toString() {
        return m_AppToken + " " + m_Environment + " " + m_LogLevel;
    }
}
