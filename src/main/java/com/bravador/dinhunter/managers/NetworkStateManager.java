/*
 * Relays connectivity changes to native code. After post-initialization it registers a listener
 * with InternetUtils and immediately reports the current state. Each report is queued onto the
 * render thread, where nativeOnNetworkStateChanged runs. The listener is removed when the main
 * activity is destroyed.
 */
package com.bravador.dinhunter.managers;

import com.bravador.dinhunter.utils.InternetUtils;

import java.util.function.Consumer;

public final class NetworkStateManager extends ManagerBase {
    // Kept as one instance so the same listener can be removed later
    private final Consumer<Boolean> mNetworkStateListener = (isConnected) -> { OnNetworkStateChanged(isConnected); };

    public NetworkStateManager(Managers managers) {
        super(managers);
    }

    @Override
    public void applicationOnPostInitialize() {
        InternetUtils internetUtils = mManagers.getManager(InternetUtils.class);
        if (internetUtils != null) {
            internetUtils.addNotificationListener(mNetworkStateListener);
            // Reports the current state at once, so native code does not wait for the first change
            // to learn it.
            OnNetworkStateChanged(internetUtils.isOnline());
        }
    }

    @Override
    public void mainActivityOnDestroy() {
        InternetUtils internetUtils = mManagers.getManager(InternetUtils.class);
        if (internetUtils != null) {
            internetUtils.removeNotificationListener(mNetworkStateListener);
        }
    }

    private void OnNetworkStateChanged(final boolean isConnected) {
        // The native call is queued for the render thread rather than made on the thread that
        // raised the notification.
        mManagers.queueOnRenderThread(() -> { nativeOnNetworkStateChanged(isConnected); });
    }

    public native void nativeOnNetworkStateChanged(boolean isConnected);
}
