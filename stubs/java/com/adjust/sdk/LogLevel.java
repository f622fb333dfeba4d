// Stand-in for the Adjust SDK (ad attribution, a service that cannot be had here): it logs what it
// is handed.
package com.adjust.sdk;

public enum LogLevel {
    VERBOSE, INFO
}
