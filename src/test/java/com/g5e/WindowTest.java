/*
 * Robolectric tests for the engine's game, web and video windows. Each window is created through
 * KDNativeContext with the id the engine knows it by. Every test starts the activity and clears
 * the Engine call record, then drives a window by calling its view, surface, client or player
 * callbacks directly. It then compares the engine calls recorded by Engine.calls(), each of which
 * carries the window id first. calls(prefix) filters that record, and motion(source) builds a move
 * event whose input source decides how it is routed.
 */
package com.g5e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Robolectric makes no surfaces, runs no page and decodes no video: where Android would call the
 * windows back (surface callbacks, the WebViewClient, the media player), the test does.
 */
@RunWith(RobolectricTestRunner.class)
public class WindowTest {
    private Activity activity;
    /**
     * Created from the activity in start(); every window in these tests comes from it.
     */
    private KDNativeContext context;

    @Before
    public void start() {
        activity = Engine.start();
        context = Engine.context(activity);
        // Clearing after setup keeps startup calls out of each test's counts.
        Engine.clear();
    }

    private static List<String> calls(String prefix) {
        return Engine.calls().stream().filter(call -> call.startsWith(prefix)).collect(Collectors.toList());
    }

    private static MotionEvent motion(int source) {
        // A move to (1, 2); only the source set next differs between uses.
        final MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 2, 0);
        event.setSource(source);
        return event;
    }

    @Test
    public void gameWindowIsTheContentAndReportsInput() {
        final KDNativeWindow window = context.kdCreateWindow(5);
        // realize returns the window's own holder and adds the window as the first child of the
        // content view, matching the parent's width.
        final SurfaceHolder holder = window.realize();
        assertSame(window.getHolder(), holder);
        assertSame(window, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, window.getLayoutParams().width);
        window.setSize(640, 360);

        window.onWindowFocusChanged(true);
        window.onTouchEvent(motion(InputDevice.SOURCE_TOUCHSCREEN));
        window.onHoverEvent(motion(InputDevice.SOURCE_MOUSE));
        // The touchscreen, hover and mouse-plus-joystick events count as the three pointer events.
        // Only the pure joystick source reaches the joystick call.
        window.onGenericMotionEvent(motion(InputDevice.SOURCE_MOUSE | InputDevice.SOURCE_JOYSTICK));
        window.onGenericMotionEvent(motion(InputDevice.SOURCE_JOYSTICK));
        window.surfaceDestroyed(holder);
        assertTrue(Engine.calls().contains("nativeOnFocusChanged(5, 1)"));
        assertEquals(3, calls("nativeOnPointerEvent(5, MotionEvent").size());
        assertEquals(1, calls("nativeOnJoystickEvent(5, MotionEvent").size());
        assertTrue(Engine.calls().contains("nativeOnSurfaceDestroyed(5)"));

        // After destroy, input still reaches the engine, but under window id 0 instead of 5.
        window.destroy();
        window.onTouchEvent(motion(InputDevice.SOURCE_TOUCHSCREEN));
        assertEquals(1, calls("nativeOnPointerEvent(0, ").size());
    }

    @Test
    public void gameWindowKeysCharactersAndGamepad() {
        final KDNativeWindow window = context.kdCreateWindow(5);
        // Each key press produces a key call (0 meaning down), a char call and a gamepad call.
        // Enter gives char 10, Delete gives 8 and A gives 97.
        window.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        window.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        window.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertEquals(Arrays.asList(
                "nativeOnKeyEvent(5, 0, 66)", "nativeOnCharEvent(5, 10)", "nativeOnGamepadEvent(5, 0, 66)",
                "nativeOnKeyEvent(5, 0, 67)", "nativeOnCharEvent(5, 8)", "nativeOnGamepadEvent(5, 0, 67)",
                "nativeOnKeyEvent(5, 0, 29)", "nativeOnCharEvent(5, 97)", "nativeOnGamepadEvent(5, 0, 29)"), Engine.calls());

        Engine.clear();
        // A gamepad button also sends a mapped key: BUTTON_A adds Enter (66) on down, and BUTTON_B
        // adds Back (4) on up, where 1 means up. Buttons produce no char call.
        window.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        window.onKeyUp(KeyEvent.KEYCODE_BUTTON_B, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B));
        assertEquals(Arrays.asList(
                "nativeOnKeyEvent(5, 0, 96)", "nativeOnKeyEvent(5, 0, 66)", "nativeOnGamepadEvent(5, 0, 96)",
                "nativeOnKeyEvent(5, 1, 97)", "nativeOnKeyEvent(5, 1, 4)", "nativeOnGamepadEvent(5, 1, 97)"), Engine.calls());

        Engine.clear();
        // Characters in a multiple event are sent one char call per UTF-16 unit, so the emoji
        // arrives as its two surrogates, 55357 and 56832.
        window.onKeyMultiple(KeyEvent.KEYCODE_UNKNOWN, 1, new KeyEvent(SystemClock.uptimeMillis(), "h\uD83D\uDE00", 0, 0));
        assertEquals(Arrays.asList("nativeOnCharEvent(5, 104)", "nativeOnCharEvent(5, 55357)", "nativeOnCharEvent(5, 56832)"), Engine.calls());
    }

    @Test
    public void gameWindowInputConnectionAndKeyboard() {
        final KDNativeWindow window = context.kdCreateWindow(5);
        window.realize();
        final EditorInfo info = new EditorInfo();
        // The connection asks for no extract UI and no suggestions.
        final InputConnection connection = window.onCreateInputConnection(info);
        assertEquals(EditorInfo.IME_FLAG_NO_EXTRACT_UI, info.imeOptions);
        assertTrue((info.inputType & EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS) != 0);
        Engine.clear();
        // Deleting one character before the cursor becomes a full Delete press and release; only
        // the press carries char 8.
        connection.deleteSurroundingText(1, 0);
        assertEquals(Arrays.asList("nativeOnKeyEvent(5, 0, 67)", "nativeOnCharEvent(5, 8)", "nativeOnGamepadEvent(5, 0, 67)",
                "nativeOnKeyEvent(5, 1, 67)", "nativeOnGamepadEvent(5, 1, 67)"), Engine.calls());

        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // showKeyboard(1) asks the input method to show. RESULT_SHOWN sent to
        // m_KeyboardResultReceiver and delivered after idling sets m_IsKeyboardShown.
        window.showKeyboard(1);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        window.m_KeyboardResultReceiver.send(InputMethodManager.RESULT_SHOWN, null);
        Engine.idle();
        assertTrue(window.m_IsKeyboardShown);
        // showKeyboard(0) hides the keyboard, and RESULT_HIDDEN makes isKeyboardShown return 0.
        window.showKeyboard(0);
        assertFalse(shadowOf(imm).isSoftInputVisible());
        window.m_KeyboardResultReceiver.send(InputMethodManager.RESULT_HIDDEN, null);
        Engine.idle();
        assertEquals(0, window.isKeyboardShown());
    }

    @Test
    public void webWindowWithCloseButtonOnADimmedBackground() {
        final int splashes = calls("extendSplash").size();
        // Creating a web window extends the splash once. With these arguments the window sits in a
        // background that also holds a close button, and ui:done is the URL reported on closing.
        final KDNativeWebWindow web = context.kdCreateWebWindow(8, 1, 1, "ui:done");
        assertEquals(splashes + 1, calls("extendSplash").size());
        final ViewGroup background = (ViewGroup) web.getParent();
        final int width = KDUtils.getDisplayMetrics(activity).widthPixels;
        // The left margin is a twentieth of the display width; for example, 1080 pixels gives 1080
        // * 10 / 200 = 54.
        assertEquals(width * 10 / 200, ((ViewGroup.MarginLayoutParams) web.getLayoutParams()).leftMargin);
        // The close button is the background's second child, after the web view.
        final ImageButton close = (ImageButton) background.getChildAt(1);
        web.realize();
        // realize attaches the background, not the web view itself, to the content view.
        assertSame(activity.findViewById(android.R.id.content), background.getParent());
        // Realizing a second time throws an Error.
        try {
            web.realize();
            fail();
        }
        catch (Error expected) {
        }
        // The close button and the Back key each report ui:done, so two calls are recorded.
        close.performClick();
        assertTrue(Engine.calls().contains("handleUrlLoad(8, ui:done)"));
        web.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(2, calls("handleUrlLoad(8, ui:done)").size());

        // The first draw dismisses the splash exactly once; destroy then detaches the background.
        web.onDraw(new Canvas());
        assertEquals(1, calls("dismissSplash(").size());
        web.destroy();
        assertNull(background.getParent());
    }

    @Test
    public void webWindowPagesScriptsAndScrolling() throws Exception {
        // With a null close URL, Back after loading this page reports its ui:close link.
        final KDNativeWebWindow web = context.kdCreateWebWindow(9, 0, 0, null);
        web.realize();
        web.loadHtml("<a href='ui:close'>x</a>");
        // loadHtml passes the markup URI-encoded as the data of the load.
        assertEquals(Uri.encode("<a href='ui:close'>x</a>"), shadowOf(web).getLastLoadData().data);
        web.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(Engine.calls().contains("handleUrlLoad(9, ui:close)"));

        // The test calls the client itself. Each callback is reported with id 9, and
        // shouldOverrideUrlLoading returns false while still reporting the URL.
        final WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, "https://example.com/", null);
        client.onPageFinished(web, "https://example.com/");
        client.onReceivedError(web, -2, "offline", "https://example.com/");
        assertFalse(client.shouldOverrideUrlLoading(web, "https://example.com/next"));
        assertTrue(Engine.calls().containsAll(Arrays.asList("handlePageStarted(9)", "handlePageFinished(9)", "handleReceivedError(9, offline)", "handleUrlLoad(9, https://example.com/next)")));

        // runScript evaluates the text and hands the result to onScriptResult under the given id.
        // The JSON string "a \"b\"" is decoded to a "b" before it is reported.
        web.runScript("document.title", 77);
        assertEquals("document.title", shadowOf(web).getLastEvaluatedJavascript());
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"a \\\"b\\\"\"");
        assertTrue(Engine.calls().contains("onScriptResult(77, a \"b\")"));

        // With scrolling disabled, scrollTo is ignored and over-scroll is never shown; after
        // enabling, the same scroll lands at 100.
        web.setScrollingEnabled(false);
        web.scrollTo(0, 100);
        assertEquals(0, web.getScrollY());
        assertEquals(View.OVER_SCROLL_NEVER, web.getOverScrollMode());
        web.setScrollingEnabled(true);
        web.scrollTo(0, 100);
        assertEquals(100, web.getScrollY());
    }

    @Test
    public void webWindowDelaysTheFirstDrawOfAnXpromoPage() {
        final KDNativeWebWindow web = context.kdCreateWebWindow(9, 0, 0, null);
        // A page under the xpromo asset folder does not dismiss the splash on its first draw;
        // destroy dismisses it instead.
        web.loadUrl("file:///android_asset/xpromo/offer.html");
        web.onDraw(new Canvas());
        assertTrue(calls("dismissSplash(").isEmpty());
        web.destroy();
        assertEquals(1, calls("dismissSplash(").size());
    }

    @Test
    public void videoWindowPlaysAUrlOnItsSurface() {
        final String url = "https://example.com/intro.mp4";
        // A 5000 ms clip with a 10 ms preparation delay is registered so the media player can
        // prepare this URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(5000, 10));
        final KDNativeVideoWindow video = context.kdCreateVideoWindow(12);
        // Text set before realize is shown in a white, bold TextView that shares the video's
        // parent.
        video.setText("Subtitle");
        video.realize();
        final TextView text = video.m_TextView;
        assertEquals(Color.WHITE, text.getCurrentTextColor());
        assertEquals(Typeface.BOLD, text.getTypeface().getStyle() & Typeface.BOLD);
        assertSame(video.getParent(), text.getParent());
        try {
            // As with the web window, a second realize throws an Error.
            video.realize();
            fail();
        }
        catch (Error expected) {
        }

        final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // The shadow of the player the window creates is captured so its volumes can be read.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = shadow);
        video.setVolume(0.5f);
        video.setURL(url);
        video.play();
        // play is called before the surface exists. Once the test creates the surface and the
        // looper runs 50 ms, well past the 10 ms preparation, the video is playing.
        video.surfaceCreated(video.getHolder());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        assertTrue(video.isPlaying());
        assertEquals(0.5f, player[0].getLeftVolume(), 0f);
        // A later volume change reaches the existing player, as its right channel shows.
        video.setVolume(0.25f);
        assertEquals(0.25f, player[0].getRightVolume(), 0f);
        // Losing window focus pauses playback and regaining it resumes; a further second of looper
        // time advances the playback time.
        video.onWindowFocusChanged(false);
        assertFalse(video.isPlaying());
        video.onWindowFocusChanged(true);
        assertTrue(video.isPlaying());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        assertTrue(video.getPlaybackTime() > 0);
        video.pause();
        assertFalse(video.isPlaying());

        // After idling, stop reports playback finished for id 12. destroy then detaches both the
        // video and its text.
        video.stop();
        Engine.idle();
        assertTrue(Engine.calls().contains("kdHandlePlaybackFinished(12)"));
        video.destroy();
        assertNull(video.getParent());
        assertNull(text.getParent());
    }

    @Test
    public void videoWindowReportsAnAssetThatCannotBeOpened() {
        final KDNativeVideoWindow video = context.kdCreateVideoWindow(13);
        // An empty text is kept as null.
        video.setText("");
        assertNull(video.getText());
        video.surfaceCreated(video.getHolder());
        // With the surface already created, a relative path that cannot be opened reports
        // kdHandleError with the window id.
        video.setURL("movies/missing.mp4");
        assertTrue(Engine.calls().contains("kdHandleError(13)"));
    }

    @Test
    public void videoScalingFitsOrFills() {
        final KDNativeVideoWindow video = context.kdCreateVideoWindow(14);
        final android.media.MediaPlayer player = new android.media.MediaPlayer() {
            @Override public int getVideoWidth() { return 200; }
            @Override public int getVideoHeight() { return 100; }
        };
        // For a 200 by 100 video in a 400 by 400 space, the default fits the whole video at 400 by
        // 200. Scaling 1 fills the height at 800 by 400, keeping the 2:1 ratio.
        video.onVideoSizeChanged(player, 200, 100);
        video.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        assertEquals(400, video.getMeasuredWidth());
        assertEquals(200, video.getMeasuredHeight());
        video.setScaling(1);
        video.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        assertEquals(800, video.getMeasuredWidth());
        assertEquals(400, video.getMeasuredHeight());
    }
}
