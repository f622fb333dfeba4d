/*
 * A WebView that shows pages or HTML for native code and reports page start, finish, errors and
 * link loads back to a native handle. It can either be added to the activity alone or, when given
 * a size, be placed with 5% margins inside a dimmed Background layout with an optional close
 * button on its top-right corner; m_Background holds whichever view realize() adds. Scripts run
 * through a javascript: URL on old platforms or evaluateJavascript on newer ones, and results come
 * back via the object registered as "external". Touch input is ignored until the first real draw,
 * which also dismisses any splash the window extended.
 */
package com.g5e;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

public class KDNativeWebWindow extends WebView {

    protected long m_NativeHandle;
    /**
     * Splash handle returned by extendSplash(); cleared on first draw or destroy so it is
     * dismissed only once.
     */
    protected long m_SplashHandle;

    /**
     * Either this web view itself or the Background container holding it; this is what gets added
     * to and removed from the activity.
     */
    protected View m_Background;
    protected String m_CloseButtonURL;
    protected boolean m_IsRealized;
    /**
     * When set, scrolling, over-scrolling and fling continuation are all suppressed by the
     * overrides below.
     */
    protected boolean m_IsScrollDisabled;

    public KDNativeWebWindow(Context context) {
        super(context);
        m_Background = this;

        setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        setBackgroundColor(android.graphics.Color.TRANSPARENT);

        WebSettings settings = getSettings();
        settings.setDomStorageEnabled(true);
        settings.setDatabasePath(context.getDatabasePath("web").getParent());
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setTextZoom(100);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(true);
            settings.setAllowUniversalAccessFromFileURLs(true);
        }
        // setMediaPlaybackRequiresUserGesture
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
            settings.setMediaPlaybackRequiresUserGesture(false);

        // Tablets get a marker inserted at the first closing parenthesis of the user agent string.
        if (KDUtils.isTabletDisplay(context))
            settings.setUserAgentString(
                settings.getUserAgentString().replaceFirst("\\)", " like Xoom\\)")
            );

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                handlePageStarted(m_NativeHandle);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                handlePageFinished(m_NativeHandle);
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                handleReceivedError(m_NativeHandle, description);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrlLoad(m_NativeHandle, url);
            }
        });

        // Exposes this object to page scripts as "external", making the @JavascriptInterface
        // methods callable from JavaScript.
        addJavascriptInterface(this, "external");
    }

    public KDNativeWebWindow(Context context, long nativeHandle) {
        this(context);
        m_NativeHandle = nativeHandle;
        // The splash stays up until the first real draw in onDraw().
        m_SplashHandle = extendSplash();
    }

    public KDNativeWebWindow(
        Context context, long nativeHandle,
        int width, int height, String closeURL)
    {
        this(context, nativeHandle);

        // A zero width or height keeps the plain full-window form with m_Background equal to this;
        // otherwise the values only select the framed form.
        if (width == 0 || height == 0)
            return;

        DisplayMetrics metrics = KDUtils.getDisplayMetrics(context);

        m_Background = new Background(context);

        // fixed margins of 5% of the display on each side
        RelativeLayout.LayoutParams webParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        );
        // Example: a 1080-pixel-wide display gives 54-pixel left and right margins.
        webParams.leftMargin = webParams.rightMargin  = metrics.widthPixels  * 10 / 200;
        webParams.topMargin  = webParams.bottomMargin = metrics.heightPixels * 10 / 200;
        ((ViewGroup) m_Background).addView(this, webParams);

        m_CloseButtonURL = closeURL;
        // An empty close URL is treated as none, so no button is added.
        if (m_CloseButtonURL != null && m_CloseButtonURL.isEmpty())
            m_CloseButtonURL = null;
        if (m_CloseButtonURL == null)
            return;

        // The bitmap is cached in a static field and shared by every later window.
        if (m_CloseButtonImage == null)
            m_CloseButtonImage = getClosePng(Math.round(metrics.density));

        ImageButton cb = new ImageButton(this.getContext());
        cb.setImageBitmap(m_CloseButtonImage);
        cb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        cb.setBackgroundDrawable(null);
        cb.setPadding(0, 0, 0, 0);
        cb.setFocusable(false);
        cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleUrlLoad(m_NativeHandle, m_CloseButtonURL);
            }
        });

        // close button centered on the top right corner of the web view
        RelativeLayout.LayoutParams cbParams =
            new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) webParams);
        // Example: at density 2 the button is 64 pixels, and each margin shrinks by 32 so the
        // button's center sits on the web view's corner.
        cbParams.width = cbParams.height = Math.round(32 * metrics.density);
        cbParams.leftMargin   -= cbParams.width  / 2;
        cbParams.topMargin    -= cbParams.height / 2;
        cbParams.rightMargin  -= cbParams.width  / 2;
        cbParams.bottomMargin -= cbParams.height / 2;
        cbParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ((ViewGroup) m_Background).addView(cb, cbParams);
    }

    public void realize() {
        if (m_Background.getParent() != null)
            throw new Error("Window already realized");

        KDNativeActivity.addContentView(
            (Activity) this.getContext(),
            m_Background
        );
        requestFocus();
    }

    @Override
    public void destroy() {
        // Handles are cleared before removing views so callbacks fired during teardown pass 0 to
        // native code.
        dismissSplash(m_SplashHandle);
        m_SplashHandle = 0;
        m_NativeHandle = 0;

        if (this.hasFocus())
            ((InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(getWindowToken(), 0, null);

        // The WebView's own destroy is not called here; it runs after detachment in
        // onDetachedFromWindow().
        KDNativeActivity.removeContentView(
            (Activity) this.getContext(),
            m_Background
        );
        m_IsRealized = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // release the WebView shortly after it has been detached
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    KDNativeWebWindow.super.destroy();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }, 500);

    }

    public boolean setScrollingEnabled(final boolean enable) {
        setHorizontalScrollBarEnabled(enable);
        setVerticalScrollBarEnabled(enable);

        setOverScrollMode(enable ? OVER_SCROLL_IF_CONTENT_SCROLLS : OVER_SCROLL_NEVER);

        m_IsScrollDisabled = !enable;

        return enable;
    }

    public void setOpaque(final boolean opaque) {
        if (!opaque && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public void loadHtml(final String src) {
        // HTML that links to ui:close makes the back key report that URL instead of ui:back.
        if (m_CloseButtonURL == null && src.contains("href='ui:close'"))
            m_CloseButtonURL = "ui:close";

        if ("Amazon".equals(android.os.Build.MANUFACTURER)
          && "saturn".equals(android.os.Build.BOARD))
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // The source is URI-encoded so characters such as '#' or '%' are not read as URL syntax by
        // loadData().
        loadData(Uri.encode(src), "text/html;charset=UTF-8", null);
    }

    public void runScript(String src, final long nativeCallback) throws InterruptedException {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            StringBuilder tmp = new StringBuilder();
            tmp.append("javascript:");
            if (nativeCallback != 0)
                tmp.append("try{external.onScriptResult(" + nativeCallback + ", ");
            // Backslashes are escaped first so the backslashes added for newlines and quotes are
            // not doubled afterwards.
            tmp.append("eval('").append(src.replace("\\", "\\\\").replace("\n", "\\n").replace("'", "\\'")).append("')");
            // On an exception the callback still receives null, so native code always gets exactly
            // one result for a nonzero callback.
            if (nativeCallback != 0)
                tmp.append(");}catch(e){console.log(e);external.onScriptResult(" + nativeCallback + ", null);}");
            super.loadUrl(tmp.toString());
        } else {
            evaluateJavascript(
                src,
                nativeCallback != 0 ? new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue (String value) {
                        // evaluateJavascript() returns string results JSON-quoted
                        if (value != null && value.startsWith("\"") && value.endsWith("\"")) {
                            try {
                                // Wrapping in an array lets the JSON parser unquote it, e.g.
                                // "\"abc\"" becomes abc; if parsing fails the quoted text is
                                // passed as is.
                                value = new JSONArray("[" + value + "]").getString(0);
                            } catch (JSONException e) {}
                        }

                        onScriptResult(nativeCallback, value);
                    }
                } : null
            );
        }
    }

    @Override
    public void loadUrl(final String src) {
        if (src != null) {
            boolean is_xpromo = Pattern.matches(".*xpromo/.*\\.html$", src);
            // Set to 1 only for an xpromo page loaded before the first real draw; onDraw() turns
            // it into a start time.
            m_IsXPHackNeeded = !m_IsRealized && is_xpromo ? 1 : 0;
        }

        super.loadUrl(src);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Until the first real draw, touches are consumed without reaching the page.
        if (!m_IsRealized)
            return true;

        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed on key down and acted on in onKeyUp().
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return true;

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp (int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return handleUrlLoad(m_NativeHandle,
                m_CloseButtonURL == null ? "ui:back" : m_CloseButtonURL);

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // While active, drawing is skipped and redrawing is requested for 1000 ms from the first
        // draw attempt, then normal drawing resumes.
        if (m_IsXPHackNeeded != 0) {
            if (m_IsXPHackNeeded == 1)
                m_IsXPHackNeeded = System.currentTimeMillis();
            if (System.currentTimeMillis() - m_IsXPHackNeeded < 1000) {
                invalidate();
                return;
            }
            m_IsXPHackNeeded = 0;
        }

        if (m_SplashHandle != 0) {
            dismissSplash(m_SplashHandle);
            m_SplashHandle = 0;
        }

        // From here on touches reach the page and loadUrl() no longer sets the delay.
        m_IsRealized = true;

        super.onDraw(canvas);
    }

    @Override
    protected boolean overScrollBy(
        int _deltaX, int _deltaY,
        int _scrollX, int _scrollY,
        int _scrollRangeX, int _scrollRangeY,
        int _maxOverScrollX, int _maxOverScrollY,
        boolean _isTouchEvent)
    {
        if (m_IsScrollDisabled)
            return false;

        return super.overScrollBy(
            _deltaX, _deltaY,
            _scrollX, _scrollY,
            _scrollRangeX, _scrollRangeY,
            _maxOverScrollX, _maxOverScrollY,
            _isTouchEvent
        );
    }

    @Override
    public void scrollTo(int _x, int _y) {
        if (m_IsScrollDisabled)
            return;

        super.scrollTo(_x, _y);
    }

    @Override
    public void computeScroll() {
        if (m_IsScrollDisabled)
            return;

        super.computeScroll();
    }

    private static class Background extends RelativeLayout {
        private final ArrayList<ViewGroup> m_BlockedSiblings = new ArrayList<ViewGroup>();

        public Background(Context context) {
            super(context);
            // Semi-transparent black behind the framed web view; being clickable, it also keeps
            // touches from reaching views underneath.
            setBackgroundColor(0xBF000000);
            setClickable(true);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();

            // block focus on the sibling views below this one
            if (this.getParent() instanceof ViewGroup) {
                ViewGroup activityView = (ViewGroup) this.getParent();
                // Only children added before this one, which lie below it, are visited; the loop
                // stops on reaching itself.
                for (int i = 0; activityView != null && i != activityView.getChildCount(); ++i) {
                    View child = activityView.getChildAt(i);
                    if (child == this) break;

                    if (child.hasFocusable() && child instanceof ViewGroup) {
                        ViewGroup parent = (ViewGroup) child;
                        // Groups already blocking focus are left out so detaching does not change
                        // their setting.
                        if (parent.getDescendantFocusability() != ViewGroup.FOCUS_BLOCK_DESCENDANTS) {
                            parent.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                            m_BlockedSiblings.add(parent);
                        }
                    }
                }
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();

            for (ViewGroup view : m_BlockedSiblings)
              view.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            m_BlockedSiblings.clear();
        }
    }

    /* native api */

    static native long extendSplash();
    static native void dismissSplash(long _splashHandle);
    static native Bitmap getClosePng(int h);
    private static Bitmap m_CloseButtonImage;

    static native void handlePageStarted(long _nativeHandle);
    static native void handlePageFinished(long _nativeHandle);
    static native void handleReceivedError(long _nativeHandle, String _message);
    /**
     * Returns whether native code handled the URL; shouldOverrideUrlLoading and back-key handling
     * pass this result on.
     */
    static native boolean handleUrlLoad(long _nativeHandle, String _url);

    /**
     * Called from page JavaScript through the "external" object as well as from runScript()
     * callbacks.
     */
    @JavascriptInterface public native void onScriptResult(long _nativeCallback, String _result);
    @JavascriptInterface public native void notify(String _json);

    /* monitoring */

    protected long m_IsXPHackNeeded;
}
