// Stand-in for the Facebook SDK (sign-in and sharing services that cannot be had here): nobody is
// signed in by itself; its activities are started for a result, and the results that come back
// are routed to the registered callbacks. It logs what it is handed.
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent {
    Uri m_ContentUrl;
    String m_Quote;
    ShareHashtag m_ShareHashtag;

    public Uri getContentUrl() { return m_ContentUrl; }
    public String getQuote() { return m_Quote; }
    public ShareHashtag getShareHashtag() { return m_ShareHashtag; }

    public static final class Builder {
        private final ShareLinkContent m_Content = new ShareLinkContent();

        public Builder setContentUrl(Uri contentUrl) { m_Content.m_ContentUrl = contentUrl; return this; }
        public Builder setQuote(String quote) { m_Content.m_Quote = quote; return this; }
        public Builder setShareHashtag(ShareHashtag hashtag) { m_Content.m_ShareHashtag = hashtag; return this; }
        public ShareLinkContent build() { return m_Content; }
    }
}
