package com.g5e.homicidesquadlapg.android;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command (see the README): launches MainActivity through its launcher intent as Android
 * does, drives it to resumed, prints what reached the engine and saves the screen, every window as
 * it stands, to target/screen.png. Surefire runs it only when named (-Dtest=Launch).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, com.g5e.Engine.launcherIntent()).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("KDEngine"))
            System.out.println("engine: " + item.msg);

        final DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        final Bitmap screen = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(screen);
        for (View window : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(activity.getWindowManager())).getViews()) {
            if (window.getWidth() == 0) {
                window.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
                window.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
            }
            window.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
    }
}
