/*
 * A GLSurfaceView that asks for an OpenGL ES 2 context kept across pause, picks a depth buffer
 * size and passes touch input and surface teardown to the renderer's native methods. Touch
 * callbacks run on the UI thread. They copy each event's coordinates into final locals and hand a
 * lambda to queueEvent, so the native calls run on the GL thread: first the points are pushed,
 * then the touch phase is signalled. surfaceDestroyed blocks until the native teardown has run on
 * the GL thread and only then lets the base class release the surface.
 */
package com.bravador.dinhunter;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.bravador.dinhunter.managers.CrashlyticsManager;

import java.util.ArrayList;
import java.util.concurrent.FutureTask;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class DinHunterGLSurfaceView extends GLSurfaceView {

    private static final String TAG = DinHunterGLSurfaceView.class.getSimpleName();

    /**
     * An EGL attribute list of key/value pairs ending in EGL_NONE. filterConfigSpec needs that
     * terminator to be the last element.
     */
    protected static final int[] defaultConfig = {
            EGL10.EGL_RED_SIZE, 8,
            EGL10.EGL_GREEN_SIZE, 8,
            EGL10.EGL_BLUE_SIZE, 8,
            EGL10.EGL_ALPHA_SIZE, 8,
            EGL10.EGL_DEPTH_SIZE, 24,
            EGL10.EGL_STENCIL_SIZE, 0,
            EGL10.EGL_NONE
    };

    public final DinHunterRenderer mRenderer;
    /**
     * These lists are reused on every ACTION_MOVE so each move does not allocate new lists. Queued
     * lambdas get array copies, so clearing the lists on the next move does not change events
     * already queued.
     */
    final ArrayList<Float> coordsXCache = new ArrayList<>(16);
    final ArrayList<Float> coordsYCache = new ArrayList<>(16);


    public DinHunterGLSurfaceView(Context context) {
        super(context);

        setEGLContextClientVersion(2);
        setPreserveEGLContextOnPause(true);

        // This must run before setRenderer, because GLSurfaceView rejects a config chooser once
        // the renderer is set.
        setUpConfigChoser();

        mRenderer = new DinHunterRenderer(context);
        setRenderer(mRenderer);
    }

    public DinHunterGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setEGLContextClientVersion(2);
        setPreserveEGLContextOnPause(true);

        // The layout-inflated constructor skips the depth probe and always uses a 16-bit depth
        // buffer.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);

        mRenderer = new DinHunterRenderer(context);
        setRenderer(mRenderer);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent pMotionEvent) {

        int pointerIndex;

        // getActionMasked strips the pointer index bits, so ACTION_POINTER_DOWN for a second
        // finger matches here just as ACTION_DOWN does.
        switch (pMotionEvent.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN:
                // Only the pointer that went down is reported, not the other fingers still on the
                // screen.
                pointerIndex = pMotionEvent.getActionIndex();
                final float clickX = pMotionEvent.getX(pointerIndex);
                final float clickY = pMotionEvent.getY(pointerIndex);

                // The coordinates are copied before queueing because the MotionEvent may be reused
                // once this method returns.
                this.queueEvent(() -> {
                    mRenderer.nativePushTouchEvent(clickX, clickY);
                    mRenderer.nativeOnTouchesBegan();
                });
                break;

            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                pointerIndex = pMotionEvent.getActionIndex();
                final float upX = pMotionEvent.getX(pointerIndex);
                final float upY = pMotionEvent.getY(pointerIndex);

                this.queueEvent(() -> {
                    mRenderer.nativePushTouchEvent(upX, upY);
                    mRenderer.nativeOnTouchesEnd();
                });
                break;

            // A move event carries every active pointer. For example, with two fingers there are
            // two nativePushTouchEvent calls followed by one nativeOnTouchesMoved.
            case MotionEvent.ACTION_MOVE:
                this.coordsXCache.clear();
                this.coordsXCache.ensureCapacity(pMotionEvent.getPointerCount());
                this.coordsYCache.clear();
                this.coordsYCache.ensureCapacity(pMotionEvent.getPointerCount());

                for (int i = 0; i < pMotionEvent.getPointerCount(); i++) {
                    coordsXCache.add(pMotionEvent.getX(i));
                    coordsYCache.add(pMotionEvent.getY(i));
                }

                // An empty list becomes null. The lambda then pushes no points but still calls
                // nativeOnTouchesMoved.
                final Float[] xS = this.coordsXCache.isEmpty() ? null : this.coordsXCache.toArray(new Float[0]);
                final Float[] yS = this.coordsYCache.isEmpty() ? null : this.coordsYCache.toArray(new Float[0]);
                this.queueEvent(() -> {
                    if (xS != null && yS != null) {
                        for (int i = 0; i < xS.length; i++) {
                            mRenderer.nativePushTouchEvent(xS[i], yS[i]);
                        }
                    }
                    mRenderer.nativeOnTouchesMoved();
                });
                break;

            case MotionEvent.ACTION_CANCEL:
                // getX() without an index reads pointer 0, so only the first pointer is pushed
                // before the cancel.
                final float xCancel = pMotionEvent.getX();
                final float yCancel = pMotionEvent.getY();

                this.queueEvent(() -> {
                    mRenderer.nativePushTouchEvent(xCancel, yCancel);
                    mRenderer.nativeOnTouchesCancel();
                });
                break;
        }
        // Every action is consumed, including ones not handled above, so the view keeps receiving
        // the rest of the gesture.
        return true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        // Wraps the Runnable with a null result so the UI thread can wait on get().
        FutureTask<Void> surfaceDestroyedTask = new FutureTask<>(
                () -> mRenderer.nativeSurfaceDestroyed(),
                null);

        queueEvent(surfaceDestroyedTask);
        try {
            // Blocks the UI thread until the GL thread has run the native teardown. An exception
            // thrown inside it arrives wrapped in an ExecutionException, is logged, and the base
            // teardown still runs.
            surfaceDestroyedTask.get();
        } catch (Exception e) {
            Log.d(TAG, "Got unexpected exception", e);
            CrashlyticsManager.logException(e);
        }

        // The base class is called last so that native cleanup runs while the EGL surface still
        // exists.
        super.surfaceDestroyed(holder);
    }

    public DinHunterRenderer getRenderer() {
        return mRenderer;
    }

    //Detects and configures config chooser for device.
    protected void setUpConfigChoser() {
        // Asks EGL only how many ES2 configs have 24-bit depth. Passing a null config array with
        // size 0 counts matches without returning them. EGL answers config queries only on an
        // initialized display. On any failure or zero matches it falls back to 16-bit depth.
        final int[] filteredConfig = filterConfigSpec(defaultConfig);
        // eglChooseConfig writes the count of matching configs into element 0.
        final int[] num_config = new int[1];

        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        // eglInitialize writes the major and minor version into the two-element array.
        if (display == EGL10.EGL_NO_DISPLAY || !egl.eglInitialize(display, new int[2])) {
            setEGLConfigChooser(8, 8, 8, 8, 16, 0);
            return;
        }

        if (!egl.eglChooseConfig(display, filteredConfig, null, 0, num_config)) {
            setEGLConfigChooser(8, 8, 8, 8, 16, 0);
            return;
        }

        if (num_config[0] <= 0) {
            setEGLConfigChooser(8, 8, 8, 8, 16, 0);
            return;
        }

        // At least one ES2 config with 24-bit depth exists.
        setEGLConfigChooser(8, 8, 8, 8, 24, 0);
    }

    //Returns a translated configuration.
    private int[] filterConfigSpec(int[] configSpec) {
        int len = configSpec.length;
        int[] newConfigSpec = new int[len + 2];

        // Overwrites the input's trailing EGL_NONE with an EGL_RENDERABLE_TYPE / ES2 bit pair and
        // adds a new terminator. For the 13-element defaultConfig, the result has 15 elements:
        // indices 0–11 are copied, 12 is EGL_RENDERABLE_TYPE, 13 is the ES2 bit and 14 is
        // EGL_NONE.
        int reducedConfigSpeclen = len - 1;
        System.arraycopy(configSpec, 0, newConfigSpec, 0, reducedConfigSpeclen);
        newConfigSpec[reducedConfigSpeclen] = EGL10.EGL_RENDERABLE_TYPE;
        newConfigSpec[len] = EGL14.EGL_OPENGL_ES2_BIT;
        newConfigSpec[len + 1] = EGL10.EGL_NONE;
        return newConfigSpec;
    }

}
