/*
 * Stand-in for the device around the app under Robolectric: Robolectric's runner, with the
 * device's EGL driver stand-in (stubs/native/egl.c) loaded into the JVM's own class loader,
 * where the GL view's EGL classes live.
 */
package com.bravador.dinhunter.device;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

public class DeviceRunner extends RobolectricTestRunner {
    static {
        System.loadLibrary("egl-standin");
    }

    public DeviceRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }
}
