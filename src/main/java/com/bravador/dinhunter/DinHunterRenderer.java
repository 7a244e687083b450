/*
 * Links GLSurfaceView renderer callbacks, which run on the GL thread, to native code. A
 * framebuffer is created when the surface is created, resized when it changes, and a frame is
 * drawn per callback. The view calls the public touch and surface-destroyed natives directly. The
 * main activity reference is captured at construction and can be cleared by clearInstances.
 * Callbacks check it for null and stop drawing or updating insets once it is gone. Loading
 * completion is reported to the activity once, on the first frame after the native app reports it
 * is initialized.
 */
package com.bravador.dinhunter;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class DinHunterRenderer implements GLSurfaceView.Renderer {

    private static final String TAG = DinHunterRenderer.class.getSimpleName();
    private static final String LIFE_CYCLE_STAGE_RENDERER_ON_SURFACE_CREATED = "Renderer.onSurfaceCreated";
    private static final String LIFE_CYCLE_STAGE_RENDERER_ON_SURFACE_CREATED_DONE = "Renderer.onSurfaceCreated (Done)";

    /**
     * Set true once and never reset here, so onLoadingCompleted fires at most once per renderer.
     */
    private boolean bGameLoaded;
    private final DinHunterApplication dinHunterApplication;
    private DinHunterAndroid dinHunterAndroid;


    public native void nativeSurfaceDestroyed();

    public native void nativeOnTouchesBegan();

    public native void nativeOnTouchesMoved();

    public native void nativeOnTouchesEnd();

    public native void nativeOnTouchesCancel();

    public native void nativePushTouchEvent(float x, float y);

    private native void nativeCreateFramebuffer(int newWidth, int newHeight);

    private native void nativeDrawFrame();

    private native void nativeResize(int newWidth, int newHeight);


    DinHunterRenderer(Context context) {
        super();
        this.dinHunterApplication = (DinHunterApplication) context.getApplicationContext();
        // If this is null at construction, onSurfaceCreated and onDrawFrame return early and
        // nothing is drawn.
        this.dinHunterAndroid = this.dinHunterApplication.getMainActivity();
        bGameLoaded = false;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        this.dinHunterApplication.setLifeCycleStage(LIFE_CYCLE_STAGE_RENDERER_ON_SURFACE_CREATED);

        // Returning here leaves the lifecycle stage at the first marker, without the done marker.
        if (this.dinHunterAndroid == null || this.dinHunterAndroid.mGLView == null) {
            return;
        }

        //Init nativeCreateFramebuffer with landscape sizes
        int width = this.dinHunterAndroid.mGLView.getWidth();
        int height = this.dinHunterAndroid.mGLView.getHeight();
        Log.d(TAG, String.format("onSurfaceCreated: width: %d, height: %d", width, height));
        // The larger side is always passed first. For example, a 1080x2340 view gives
        // nativeCreateFramebuffer(2340, 1080).
        if (width < height) {
            nativeCreateFramebuffer(height, width);
        } else {
            nativeCreateFramebuffer(width, height);
        }

        this.dinHunterApplication.setLifeCycleStage(LIFE_CYCLE_STAGE_RENDERER_ON_SURFACE_CREATED_DONE);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.d(TAG, String.format("onSurfaceChanged: width: %d, height: %d", width, height));
        // Unlike framebuffer creation, the resize passes the sizes unswapped.
        nativeResize(width, height);
        this.dinHunterApplication.runOnUiThread(() -> {
            // clearInstances may have run before the UI thread gets here.
            if (this.dinHunterAndroid != null) {
                this.dinHunterAndroid.UpdateSafeInsets();
            }
        });
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (this.dinHunterAndroid == null) {
            return;
        }

        nativeDrawFrame();

        if (this.dinHunterAndroid != null && !bGameLoaded && this.dinHunterAndroid.isNativeAppInitialized()) {
            bGameLoaded = true;
            this.dinHunterAndroid.onLoadingCompleted();
        }
    }

    /**
     * After this, draw calls and inset updates are skipped.
     */
    void clearInstances() {
        this.dinHunterAndroid = null;
    }

}
