// Stand-in for FMOD's Java part (a sound engine that is not part of this repository): it logs
// init and close.
package org.fmod;

import android.content.Context;
import android.util.Log;

public class FMOD {
    private static final String TAG = "FMOD";

    public static void init(Context context) {
        Log.i(TAG, "init " + context.getPackageName());
    }

    public static void close() {
        Log.i(TAG, "close");
    }
}
