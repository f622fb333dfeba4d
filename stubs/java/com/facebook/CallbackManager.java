// Stand-in for the Facebook SDK (sign-in and sharing services that cannot be had here): nobody is
// signed in by itself; its activities are started for a result, and the results that come back
// are routed to the registered callbacks. It logs what it is handed.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /** Turns what a result carries into the callback's result. */
    interface ResultReader<RESULT> {
        RESULT read(Intent data);
    }

    final class Factory {
        public static CallbackManager create() {
            return new Impl();
        }
    }

    /** Routes a result by its request code to the callback registered for that code. */
    final class Impl implements CallbackManager {
        private final Map<Integer, Route<?>> m_Routes = new HashMap<>();

        /** A route that needs data delivers nothing for a result without data; else that is a cancel. */
        public <RESULT> void register(int requestCode, FacebookCallback<RESULT> callback, ResultReader<RESULT> reader, boolean needsData) {
            m_Routes.put(requestCode, new Route<>(callback, reader, needsData));
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            Log.i("CallbackManager", "onActivityResult " + requestCode + " " + resultCode + " " + data);
            final Route<?> route = m_Routes.get(requestCode);
            if (route == null)
                return false;
            route.deliver(resultCode, data);
            return true;
        }
    }

    final class Route<RESULT> {
        final FacebookCallback<RESULT> m_Callback;
        final ResultReader<RESULT> m_Reader;
        final boolean m_NeedsData;

        Route(FacebookCallback<RESULT> callback, ResultReader<RESULT> reader, boolean needsData) {
            m_Callback = callback;
            m_Reader = reader;
            m_NeedsData = needsData;
        }

        void deliver(int resultCode, Intent data) {
            if (data == null && m_NeedsData)
                return;
            if (resultCode == Activity.RESULT_CANCELED)
                m_Callback.onCancel();
            else if (resultCode == Activity.RESULT_OK && data != null)
                m_Callback.onSuccess(m_Reader.read(data));
            else
                m_Callback.onError(new FacebookException(data != null && data.hasExtra("error") ? data.getStringExtra("error") : "Unknown error, resultCode: " + resultCode));
        }
    }
}
