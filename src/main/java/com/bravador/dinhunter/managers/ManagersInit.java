/*
 * Setup side of the registry: builds managers for the main activity, finishes setup with the GL
 * view, adds late managers, shuts them down and tracks a lifecycle stage string.
 */
package com.bravador.dinhunter.managers;

import android.app.Activity;
import android.opengl.GLSurfaceView;

import com.bravador.dinhunter.DinHunterAndroid;

public interface ManagersInit {

    void initializeManagers(DinHunterAndroid mainActivity);
    void postInitialize(GLSurfaceView glView);
    void initializeLateManagers();
    void shutdownManagers();
    String getLifeCycleStage();
    void setLifeCycleStage(String stage);
    void logActivityLifeCycleEvent(Activity activity, String eventName);

}
