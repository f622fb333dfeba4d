/*
 * A full-screen SurfaceView that plays a video from a URI or a packaged asset through MediaPlayer
 * and reports completion and errors to a native handle. Creating the surface opens the player,
 * asynchronous preparation ends in onPrepared, and playback starts only once both the current and
 * target states allow it. mCurrentState tracks what the player is doing, while mTargetState
 * remembers what callers asked for, so play() and pause() made before preparation take effect
 * later. An optional TextView caption is laid over the bottom of the video once the window is
 * realized.
 */
package com.g5e;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Native video window widget.
 */
public class KDNativeVideoWindow extends SurfaceView implements SurfaceHolder.Callback,
    MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private MediaPlayer mMediaPlayer;
    private SurfaceHolder mSurfaceHolder;
    /**
     * Video size reported by the player; 0 until known, and onMeasure then falls back to the
     * default size.
     */
    private int mVideoWidth;
    private int mVideoHeight;

    protected KDNativeContext m_NativeContext;
    /**
     * Set to 0 by destroy(); every callback into native code checks it first, so nothing is
     * reported after destruction.
     */
    protected long m_NativeHandle;

    protected float m_VideoVolume = 1.0f;
    protected String m_URL = new String();

    private static final int KD_VIDEOWINDOWSCALING_ASPECT_FIT = 0;
    private static final int KD_VIDEOWINDOWSCALING_ASPECT_FILL = 1;
    /**
     * One of the KD_VIDEOWINDOWSCALING_* values; any value other than ASPECT_FIT is measured as
     * ASPECT_FILL.
     */
    protected int m_ScalingMode;

    protected boolean m_WasPlayingWhenFocusLost;
    protected TextView m_TextView;

    public KDNativeVideoWindow(KDNativeContext _context, long _nativeHandle) {
        super(_context.getActivity());
        setFocusableInTouchMode(true);

        // Puts this surface in the media-overlay layer so it is shown above the window's other
        // surfaces.
        setZOrderMediaOverlay(true);

        m_NativeContext = _context;
        m_NativeHandle = _nativeHandle;

        SurfaceHolder holder = getHolder();
        holder.addCallback(this);

        mCurrentState = STATE_IDLE;
        mTargetState  = STATE_IDLE;
    }

    public void realize() {
        // Realizing twice would add the same view to the activity again, so it is rejected.
        if (getParent() != null)
            throw new Error("Window already realized");

        ((Activity) this.getContext()).addContentView(
            this,
            new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
            )
        );
        // The caption is added after the video so it is stacked above it.
        realizeText();
        requestFocus();
    }

    private void realizeText() {
        // Before realize() the caption is only kept; realize() adds it later through this same
        // method.
        if (getParent() == null)
            return;

        if (m_TextView != null)
            ((Activity) this.getContext()).addContentView(
                m_TextView,
                new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM
                )
            );
    }

    public void destroy() {
        // The handle is cleared first so notifications raised by the release below, or already
        // posted by stop(), are not delivered.
        m_NativeHandle = 0;

        if (getParent() != null) {
            if (m_TextView != null)
                ((ViewGroup) m_TextView.getParent()).removeView(m_TextView);
            ((ViewGroup) getParent()).removeView(this);
        }

        release(true);
    }

    public int getScaling() { return m_ScalingMode; }
    public void setScaling(int _scaling) {
        m_ScalingMode = _scaling;
    }

    public float getVolume() { return m_VideoVolume; }
    public void setVolume(float _volume) {
        m_VideoVolume = _volume;
        // the volume is applied again when the player is opened
        if (mMediaPlayer != null)
            mMediaPlayer.setVolume(_volume, _volume);
    }

    public String getURL() { return m_URL; }
    public void setURL(String _url) {
        // Reopening happens only for a different URL; openVideo() does nothing until a surface
        // exists, and surfaceCreated() then opens it.
        if (!m_URL.equals(_url)) {
            m_URL = _url;
            openVideo();
            requestLayout();
            invalidate();
        }
    }

    public String getText() {
        return m_TextView == null ? null : m_TextView.getText().toString();
    }

    public void setText(String _text) {
        if (m_TextView == null) {
            // An empty caption creates no view; once a view exists, empty text just clears it.
            if (_text.isEmpty())
                return;

            m_TextView = new TextView(this.getContext());
            m_TextView.setGravity(Gravity.CENTER);
            m_TextView.setTextColor(Color.WHITE);
            m_TextView.setTypeface(null, Typeface.BOLD);
            // Larger text on tablet displays: 32 versus 18 scaled pixels.
            m_TextView.setTextSize(KDUtils.isTabletDisplay(this.getContext()) ? 32 : 18);
            m_TextView.setShadowLayer(2, 0, 0, Color.BLACK);

            realizeText();
        }

        m_TextView.setText(_text);
    }

    public int getPlaybackTime() {
        if (isInPlaybackState())
            return mMediaPlayer.getCurrentPosition();
        return 0;
    }

    /* interface */

    public void play() {
        // Before preparation finishes only the target is recorded; onPrepared() then calls play()
        // again.
        if (isInPlaybackState()) {
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
        }
        mTargetState = STATE_PLAYING;
    }

    public void stop() {
        // release(true) also clears the target state, so a later onPrepared() will not restart
        // playback.
        release(true);
        KDNativeContext.dispatchMainQueue.post(new Runnable() {
            @Override
            public void run() {
                // The handle is read when the posted task runs, so a destroy() in between
                // suppresses the notification.
                if (0 != m_NativeHandle)
                    kdHandlePlaybackFinished(m_NativeHandle);
            }
        });
    }

    public void pause() {
        if (isPlaying()) {
            mMediaPlayer.pause();
            mCurrentState = STATE_PAUSED;
        }
        mTargetState = STATE_PAUSED;
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    /* implementation */

    private void openVideo() {
        // Without a surface the player would have no display; surfaceCreated() calls back here
        // when one exists.
        if (mSurfaceHolder == null)
            return;

        // The target state is kept so a play() requested before reopening still starts after
        // preparation.
        release(false);

        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnVideoSizeChangedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);

            if (m_URL.indexOf(":") >= 0)
                mMediaPlayer.setDataSource(this.getContext(), Uri.parse(m_URL));
            else {
                // try-with-resources closes the asset descriptor once setDataSource() has been
                // given it.
                try (AssetFileDescriptor afd = m_NativeContext.openAssetFd(m_URL)) {
                    mMediaPlayer.setDataSource(
                        afd.getFileDescriptor(),
                        afd.getStartOffset(),
                        afd.getLength()
                    );
                }
            }

            mMediaPlayer.setDisplay(mSurfaceHolder);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setVolume(m_VideoVolume, m_VideoVolume);
            mMediaPlayer.setScreenOnWhilePlaying(true);
            mMediaPlayer.prepareAsync();

            mCurrentState = STATE_PREPARING;
        } catch (Throwable e) {
            Log.w("KDVideoWindow", "Unable to open '" + m_URL + "', " + e.toString());
            // Any failure while opening moves both states to error and notifies the native side
            // through onError().
            onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /*
     * Release the media player in any state
     */
    private void release(boolean cleartargetstate) {
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            if (cleartargetstate)
                mTargetState = STATE_IDLE;
        }
    }

    /**
     * True only for the prepared, playing, paused and playback-completed states, where the player
     * accepts start, pause and position queries.
     */
    private boolean isInPlaybackState() {
        return (mMediaPlayer != null)
            && (mCurrentState != STATE_ERROR)
            && (mCurrentState != STATE_IDLE)
            && (mCurrentState != STATE_PREPARING);
    }

    /* event listeners */

    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        mVideoWidth  = mp.getVideoWidth();
        mVideoHeight = mp.getVideoHeight();
        // Zero sizes are ignored; otherwise the surface buffer is fixed to the video size and a
        // new layout runs onMeasure().
        if ((mVideoWidth != 0) && (mVideoHeight != 0)) {
            getHolder().setFixedSize(mVideoWidth, mVideoHeight);
            requestLayout();
        }
    }

    public void onPrepared(MediaPlayer mp) {
        mCurrentState = STATE_PREPARED;
        if (mTargetState == STATE_PLAYING)
            play();
    }

    public void onCompletion(MediaPlayer mp) {
        mCurrentState = STATE_PLAYBACK_COMPLETED;
        mTargetState  = STATE_PLAYBACK_COMPLETED;
        if (0 != m_NativeHandle)
            kdHandlePlaybackFinished(m_NativeHandle);
    }

    public boolean onError(MediaPlayer mp, int framework_err, int impl_err) {
        mCurrentState = STATE_ERROR;
        mTargetState  = STATE_ERROR;
        if (0 != m_NativeHandle)
            kdHandleError(m_NativeHandle);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion().
        return true;
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        boolean isValidState  = (mTargetState == STATE_PLAYING);
        // Playback resumes here only when the surface has exactly the video's size.
        boolean hasValidSize  = (mVideoWidth == w && mVideoHeight == h);
        if (mMediaPlayer != null && isValidState && hasValidSize)
            play();
    }

    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        openVideo();
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // after we return from this we can't use the surface any more
        mSurfaceHolder = null;
        // The surface is gone, so the player is released and the native side is told playback
        // finished.
        stop();
    }

    /* resize stuff */

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no video size yet, these are the sizes the parent allows, which are used unchanged.
        int width  = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            float scaleX = (float) width  / mVideoWidth;
            float scaleY = (float) height / mVideoHeight;

            float ratio;
            // Example: a 1920x1080 view and 640x480 video give scales 3 and 2.25; fit takes 2.25
            // for 1440x1080, fill takes 3 for 1920x1440.
            if (m_ScalingMode == KD_VIDEOWINDOWSCALING_ASPECT_FIT)
                ratio = Math.min(scaleX, scaleY);
            else
                ratio = Math.max(scaleX, scaleY);

            width  = (int) (mVideoWidth  * ratio);
            height = (int) (mVideoHeight * ratio);
        }
        setMeasuredDimension(width, height);
    }

    /* native events */

    @Override
    public void onWindowFocusChanged (boolean hasWindowFocus) {
        if (hasWindowFocus) {
            if (m_WasPlayingWhenFocusLost)
                play();
        } else {
            // The assignment records whether video was playing at the moment focus was lost, so
            // only that case resumes on regain.
            if (m_WasPlayingWhenFocusLost = isPlaying())
                pause();
        }
        super.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key and touch input is passed to the native window code with this window's handle.
        return KDNativeWindow.nativeOnKeyEvent(
            m_NativeHandle,
            event.getAction(),
            event.getKeyCode(),
            event
        );
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return KDNativeWindow.nativeOnPointerEvent(m_NativeHandle, event);
    }

    /* native api */

    static native void kdHandlePlaybackFinished(long _nativeHandle);
    static native void kdHandleError(long _nativeHandle);

    /* native state */

    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    private int mCurrentState;
    private int mTargetState;
}
