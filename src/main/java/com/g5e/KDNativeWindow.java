/*
 * Hosts a drawing surface for native code and forwards that surface's destruction, pointer,
 * joystick, key, character and focus events to static native methods, each given the handle stored
 * at construction. realize() installs the view as the activity's content and returns its holder,
 * and destroy() zeroes the handle, so later callbacks pass 0. Soft keyboard requests go through
 * the input method manager, whose results set the flag that isKeyboardShown() reads. Key events
 * reach the native key handler first and fall back to the gamepad handler only when it returns
 * false.
 */
package com.g5e;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import java.lang.reflect.Field;

public class KDNativeWindow extends SurfaceView implements SurfaceHolder.Callback
{
	/**
	 * Opaque value handed back on every native call; 0 after destroy().
	 */
	protected long m_NativeHandle;
	protected boolean m_IsKeyboardShown;
	/**
	 * Passed to both show and hide requests so that every outcome updates m_IsKeyboardShown.
	 */
	protected ResultReceiver m_KeyboardResultReceiver;

	private KDNativeWindow(Context context)
	{
		super(context);
		this.setFocusableInTouchMode(true);

		// Tracks whether the soft keyboard is currently shown.
		this.m_KeyboardResultReceiver = new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				// Any other result code, including the two shown codes, counts as shown.
				if(resultCode == InputMethodManager.RESULT_HIDDEN || resultCode == InputMethodManager.RESULT_UNCHANGED_HIDDEN)
					m_IsKeyboardShown = false;
				else
					m_IsKeyboardShown = true;
			}
		};

		// Without this registration surfaceDestroyed would never reach native code.
		this.getHolder().addCallback(this);
	}

	public KDNativeWindow(Context context, long nativeHandle)
	{
		this(context);
		this.m_NativeHandle = nativeHandle;
	}

	public SurfaceHolder realize()
	{
		KDNativeActivity context = (KDNativeActivity)getContext();
		// Before M with a fixed requested orientation, the view is sized to the display metrics in
		// pixels, which KDUtils swaps to match that orientation, instead of to MATCH_PARENT.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && context.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED && context.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR)
		{
			DisplayMetrics metrics = KDUtils.getDisplayMetrics(context);
			context.setContentView(this, new FrameLayout.LayoutParams(metrics.widthPixels, metrics.heightPixels));
		}
		else
			context.setContentView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.FILL));

		// If the window already has focus, report it to the native side
		// right away.
		this.requestFocus();
		if (this.hasWindowFocus())
			this.onWindowFocusChanged(true);
		return this.getHolder();
	}

	public void destroy()
	{
		// The view itself stays attached, and its callbacks keep calling native methods with this
		// zero handle.
		this.m_NativeHandle = 0;
	}

	public void setSize(int width, int height)
	{
		// Fixes the surface buffer size independently of the view's laid-out size.
		this.getHolder().setFixedSize(width, height);
	}

	public void showKeyboard(int show)
	{
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(KDNativeActivity.INPUT_METHOD_SERVICE);
		if (show != 0)
			imm.showSoftInput(this, 0, this.m_KeyboardResultReceiver);
		else
			imm.hideSoftInputFromWindow(this.getWindowToken(), 0, this.m_KeyboardResultReceiver);
	}

	public int isKeyboardShown()
	{
		// When the flag is false this returns 0 without measuring the visible frame.
		if (!this.m_IsKeyboardShown)
			return 0;

		Rect r = new Rect();
		this.getWindowVisibleDisplayFrame(r);

		int screenHeight = this.getHeight();
		// Hidden share of the view as an integer percentage, e.g. view height 1920 and visible
		// frame height 1200 give 720 * 100 / 1920 = 37.
		int heightDifference = screenHeight - (r.height());
		return  100 * heightDifference / screenHeight;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// Only destruction reaches native code, because creation and size changes are ignored
		// here.
		this.nativeOnSurfaceDestroyed(this.m_NativeHandle);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		// Before Android M, force the surface to update when the view size
		// differs from the layout size.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return;
		// Access private field [mUpdateWindowNeeded] of [SurfaceView] class.
		try {
			Field field = SurfaceView.class.getDeclaredField("mUpdateWindowNeeded");
			field.setAccessible(true);
			// True when the current size differs from the layout params size. Any reflection
			// failure is caught and printed, leaving the view unchanged.
			field.setBoolean(this, this.getWidth() != this.getLayoutParams().width || this.getHeight() != this.getLayoutParams().height);
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event)
	{
		// The pointer class is tested first, so a source carrying both class bits goes to the
		// pointer handler.
		if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0)
			return this.nativeOnPointerEvent(this.m_NativeHandle, event);
		if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0)
			return this.nativeOnJoystickEvent(this.m_NativeHandle, event);
		return super.onGenericMotionEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return this.nativeOnPointerEvent(this.m_NativeHandle, event);
	}

	@Override
	public boolean onHoverEvent(MotionEvent event)
	{
		return this.nativeOnPointerEvent(this.m_NativeHandle, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// This first call alone decides the return value and the gamepad fallback, and the extra
		// char and remapped key calls below are ignored.
		boolean result = this.nativeOnKeyEvent(this.m_NativeHandle, event.getAction(), event.getKeyCode(), event);
		switch (event.getKeyCode())
		{
			case KeyEvent.KEYCODE_ENTER:
				// Enter and Delete are also sent as the control characters '\n' and '\b'.
				this.nativeOnCharEvent(this.m_NativeHandle, '\n', event);
				break;
			case KeyEvent.KEYCODE_DEL:
				this.nativeOnCharEvent(this.m_NativeHandle, '\b', event);
				break;
			case KeyEvent.KEYCODE_BUTTON_A:
				// Gamepad A and B are reported a second time as Enter and Back with the same
				// action.
				this.nativeOnKeyEvent(this.m_NativeHandle, event.getAction(), KeyEvent.KEYCODE_ENTER, event);
				break;
			case KeyEvent.KEYCODE_BUTTON_B:
				this.nativeOnKeyEvent(this.m_NativeHandle, event.getAction(), KeyEvent.KEYCODE_BACK, event);
				break;
			default:
				int unicodeChar = event.getUnicodeChar();
				// A zero code point means the key yields no character, so no char event is sent.
				if (unicodeChar != 0)
					this.nativeOnCharEvent(this.m_NativeHandle, unicodeChar, event);
		}

		if (result == false)
			result = this.nativeOnGamepadEvent(this.m_NativeHandle, event.getAction(), event.getKeyCode(), event);
		return result;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Mirrors onKeyDown without character events, since characters are only sent on key down.
		boolean result = this.nativeOnKeyEvent(this.m_NativeHandle, event.getAction(), event.getKeyCode(), event);
		switch (event.getKeyCode())
		{
			case KeyEvent.KEYCODE_BUTTON_A:
				this.nativeOnKeyEvent(this.m_NativeHandle, event.getAction(), KeyEvent.KEYCODE_ENTER, event);
				break;
			case KeyEvent.KEYCODE_BUTTON_B:
				this.nativeOnKeyEvent(this.m_NativeHandle, event.getAction(), KeyEvent.KEYCODE_BACK, event);
				break;
		}

		if (!result)
			result = this.nativeOnGamepadEvent(this.m_NativeHandle, event.getAction(), event.getKeyCode(), event);
		return result;
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event)
	{
		// Only the unknown key code carries a character string, and each of its chars is sent as a
		// separate char event; other codes are ignored and the method always returns false.
		if (keyCode == KeyEvent.KEYCODE_UNKNOWN)
		{
			String str = event.getCharacters();
			for (int i = 0; i < str.length(); ++i)
				this.nativeOnCharEvent(this.m_NativeHandle, str.charAt(i), event);
		}
		return false;
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs)
	{
		// Dismiss the keyboard when the
		// user press return key on the
		// virtual keyboard.
		outAttrs.actionId = EditorInfo.IME_ACTION_DONE;
		// Plain assignment drops any IME options already set by the caller.
		outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		// Disable suggestions.
		outAttrs.inputType |= EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		outAttrs.inputType |= EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
		// Remove auto correct and
		// auto complete flags.
		outAttrs.inputType &= ~EditorInfo.TYPE_TEXT_FLAG_AUTO_CORRECT;
		outAttrs.inputType &= ~EditorInfo.TYPE_TEXT_FLAG_AUTO_COMPLETE;
		// fullEditor false makes this a minimal connection that only dispatches key events instead
		// of editing text.
		return new BaseInputConnection(this, false) {
			private final KeyEvent delKeyDownEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
			private final KeyEvent delKeyUpEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL);

			// Forward deletions requested by the input method as a
			// delete key press.
			@Override
			public boolean deleteSurroundingText(int leftLength, int rightLength)
			{
				// One DEL press pair is sent per call whatever the lengths, so native code gets
				// one '\b' char event even when leftLength is 3.
				onKeyDown(KeyEvent.KEYCODE_DEL, this.delKeyDownEvent);
				onKeyUp(KeyEvent.KEYCODE_DEL, this.delKeyUpEvent);
				return super.deleteSurroundingText(leftLength, rightLength);
			}
		};
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Native code learns of focus after the framework has handled it, and realize() calls this
		// directly when the window already had focus.
		this.nativeOnFocusChanged(this.m_NativeHandle, hasFocus);
	}

	/**
	 * Static natives receive the window's handle explicitly, so the native side tells windows
	 * apart only by that value.
	 */
	static native void nativeOnSurfaceDestroyed(long nativeHandle);
	static native boolean nativeOnPointerEvent(long nativeHandle, MotionEvent event);
	static native boolean nativeOnKeyEvent(long nativeHandle, int action, int keyCode, Object event);
	static native boolean nativeOnGamepadEvent(long nativeHandle, int action, int keyCode, Object event);
	static native boolean nativeOnCharEvent(long nativeHandle, int charCode, Object event);
	static native boolean nativeOnJoystickEvent(long nativeHandle, MotionEvent event);
	static native void nativeOnFocusChanged(long nativeHandle, boolean hasFocus);
}
