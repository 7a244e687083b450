/*
 * Services the registry gives managers: posting work to the UI or render thread, the main
 * activity, and lookup of other managers by name or by class.
 */
package com.bravador.dinhunter.managers;

import android.app.Activity;

import com.bravador.dinhunter.DinHunterAndroid;

public interface Managers {

    void runOnUiThread(Runnable runnable);
    void runOnUiThread(Runnable runnable, long delay);
    void queueOnRenderThread(Runnable runnable);
    DinHunterAndroid getMainActivity();
    /**
     * Name lookup can fail with ClassNotFoundException when no class matches the name.
     */
    Manager getManager(String managerName) throws ClassCastException, ClassNotFoundException;
    <T extends Manager> T getManager(Class<T> managerClass) throws ClassCastException;
    void logActivityLifeCycleEvent(Activity activity, String eventName);

}
