package com.g5e.pgpl;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import com.g5e.KDNativeContext;

/**
 * Tracks a keyboard rectangle derived from the window's visible frame. It is recomputed on every
 * global layout pass.
 */
public class KeyboardHelper {

    private static KeyboardHelper mInstance;

    private Rect mFrame;
    private View mRootView;

    public static KeyboardHelper GetInstance(KDNativeContext context){
        if(mInstance == null){
            mInstance = new KeyboardHelper(context);
        }
        return mInstance;
    }

    public KeyboardHelper(KDNativeContext context){

        System.out.println("[pgpl] KeyboardHelper created");

        mRootView = context.getActivity().getWindow().getDecorView().findViewById(android.R.id.content);

        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                UpdateKeyboardFrame();
            }
        });

        // Fills mFrame before the first layout pass, so the getters do not read a null frame.
        UpdateKeyboardFrame();
    }

    private void UpdateKeyboardFrame(){
        Rect r = new Rect();
        //r will be populated with the coordinates of your view that area still visible.
        mRootView.getWindowVisibleDisplayFrame(r);

        // The frame spans from the visible bottom to this value. For example, a root height of
        // 1920 and r.bottom 1200 give a height of 720, whatever r.top a status bar leaves.
        int frameBottom = mRootView.getRootView().getHeight();

        OnKeyboardFrameChanged(new Rect(r.left, r.bottom, r.right, frameBottom));
    }

    /**
     * The getters return the last frame stored by OnKeyboardFrameChanged.
     */
    public int GetKeyboardX(){ return mFrame.left; }

    public int GetKeyboardY(){ return mFrame.top; }

    public int GetKeyboardWidth(){
        return mFrame.right - mFrame.left;
    }

    public int GetKeyboardHeight(){ return mFrame.bottom - mFrame.top; }

    public void OnKeyboardFrameChanged(Rect frame){

        System.out.format("[pgpl] KeyboardHelper. Frame changed to: top: %d bottom: %d left: %d right: %d\n",
                frame.top,
                frame.bottom,
                frame.left,
                frame.right);

        mFrame = frame;
    }
}
