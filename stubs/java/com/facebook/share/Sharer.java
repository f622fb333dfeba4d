// Stand-in for the Facebook SDK (sign-in and sharing services that cannot be had here): nobody is
// signed in by itself; its activities are started for a result, and the results that come back
// are routed to the registered callbacks. It logs what it is handed.
package com.facebook.share;

public interface Sharer {
    final class Result {
        private final String m_PostId;

        public Result(String postId) {
            m_PostId = postId;
        }

        public String getPostId() {
            return m_PostId;
        }
    }
}
