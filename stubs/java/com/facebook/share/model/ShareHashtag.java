// Stand-in for the Facebook SDK (sign-in and sharing services that cannot be had here): nobody is
// signed in by itself; its activities are started for a result, and the results that come back
// are routed to the registered callbacks. It logs what it is handed.
package com.facebook.share.model;

public final class ShareHashtag {
    private final String m_Hashtag;

    private ShareHashtag(String hashtag) {
        m_Hashtag = hashtag;
    }

    public String getHashtag() {
        return m_Hashtag;
    }

    public static final class Builder {
        private String m_Hashtag;

        public Builder setHashtag(String hashtag) { m_Hashtag = hashtag; return this; }
        public ShareHashtag build() { return new ShareHashtag(m_Hashtag); }
    }
}
