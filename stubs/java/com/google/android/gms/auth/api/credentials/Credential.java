// Stand-in for Google Play services credentials (a sign-in service that cannot be had here): Play
// services count as available, the client connects, and saved credentials are kept in memory for
// the process. It logs what it is handed.
package com.google.android.gms.auth.api.credentials;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public final class Credential implements Parcelable {
    public static final String EXTRA_KEY = "com.google.android.gms.credentials.Credential";

    private final String m_Id;
    private final String m_Password;
    private final Uri m_ProfilePictureUri;

    Credential(String id, String password, Uri profilePictureUri) {
        m_Id = id;
        m_Password = password;
        m_ProfilePictureUri = profilePictureUri;
    }

    public String getId() { return m_Id; }
    public String getPassword() { return m_Password; }

    public static final class Builder {
        private final String m_Id;
        private String m_Password;
        private Uri m_ProfilePictureUri;

        public Builder(String id) { m_Id = id; }
        public Builder setPassword(String password) { m_Password = password; return this; }
        public Builder setProfilePictureUri(Uri uri) { m_ProfilePictureUri = uri; return this; }
        public Credential build() { return new Credential(m_Id, m_Password, m_ProfilePictureUri); }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(m_Id);
        out.writeString(m_Password);
        out.writeParcelable(m_ProfilePictureUri, flags);
    }

    public static final Creator<Credential> CREATOR = new Creator<Credential>() {
        public Credential createFromParcel(Parcel in) {
            return new Credential(in.readString(), in.readString(), in.readParcelable(Uri.class.getClassLoader(), Uri.class));
        }

        public Credential[] newArray(int size) {
            return new Credential[size];
        }
    };
}
