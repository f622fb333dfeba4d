/*
 * Host stand-in: the application object that Robolectric creates for every run (named in
 * robolectric.properties). It gives the host what a device has and Robolectric lacks: the contacts
 * provider.
 */
package com.g5e.host;

import android.app.Application;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

public class HostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }
}
