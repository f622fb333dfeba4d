// Stand-in for an outside class of unknown purpose that both activities call: it only logs the
// call.
package com.android.app.Activity;

import android.content.Context;
import android.util.Log;

public class Viewloge {
    public static void c(Context context, int value) {
        Log.i("Viewloge", "c " + context.getClass().getName() + " " + value);
    }
}
