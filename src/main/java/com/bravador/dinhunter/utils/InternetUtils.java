/*
 * Tracks whether the device has a usable internet connection and tells registered listeners when
 * that state changes. The activity start and resume hooks register a ConnectivityManager network
 * callback, and the pause and destroy hooks unregister it. Resume also rereads the state, because
 * changes that happened while paused were not seen. Callback events and resume both run
 * UpdateIsOnlineState under this object's lock, which recomputes the state from the active network
 * and notifies listeners only when it differs. The listeners, the flag and the callback are shared
 * between the UI and connectivity threads and guarded by that same lock.
 */
package com.bravador.dinhunter.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import com.bravador.dinhunter.Constants;
import com.bravador.dinhunter.DinHunterAndroid;
import com.bravador.dinhunter.EditionConstants;
import com.bravador.dinhunter.managers.ManagerBase;
import com.bravador.dinhunter.managers.Managers;

import java.util.ArrayList;
import java.util.function.Consumer;

public class InternetUtils extends ManagerBase implements Constants, EditionConstants {
    /**
     * Listeners receive the new online value. They stay registered until they are removed or the
     * activity is destroyed.
     */
    private final ArrayList<Consumer<Boolean>> listeners = new ArrayList<>(16);
    /**
     * A non-null value means a callback is registered, so register and unregister use it as their
     * flag.
     */
    private NetworkCallback callback;
    /**
     * Starts false, so the first check that finds a network notifies every listener with true.
     */
    private boolean isOnline;

    public InternetUtils(Managers managers) {
        super(managers);
    }

    @Override
    public synchronized void mainActivityOnStart() {
        tryRegisterCallback();
    }

    @Override
    public synchronized void mainActivityOnDestroy() {
        tryUnregisterCallback();
        listeners.clear();
    }

    @Override
    public synchronized void mainActivityOnPause() {
        tryUnregisterCallback();
    }

    @Override
    public synchronized void mainActivityOnResume() {
        tryRegisterCallback();
        UpdateIsOnlineState();
    }

    public synchronized void addNotificationListener(Consumer<Boolean> listener){
        listeners.add(listener);
    }

    public synchronized void removeNotificationListener(Consumer<Boolean> listener){
        listeners.remove(listener);
    }

    public synchronized boolean isOnline(){
        return isOnline;
    }

    /**
     * This method is not synchronized itself, but it is only called from synchronized lifecycle
     * hooks. If the activity or the service is unavailable, callback stays set and the unregister
     * is tried again on the next call.
     */
    private void tryUnregisterCallback(){
        if(callback != null){
            DinHunterAndroid mainActivity = mManagers.getMainActivity();
            if (mainActivity == null) return;

            ConnectivityManager cm = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(cm == null) return;

            cm.unregisterNetworkCallback(callback);
            callback = null;
        }
    }

    private synchronized void tryRegisterCallback(){
        if(callback == null){
            DinHunterAndroid mainActivity = mManagers.getMainActivity();
            if (mainActivity == null) return;

            ConnectivityManager cm = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(cm == null) return;

            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            // The request asks for the internet capability and accepts any one of the listed
            // transports.
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            builder.addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
            builder.addTransportType(NetworkCapabilities.TRANSPORT_BLUETOOTH);
            builder.addTransportType(NetworkCapabilities.TRANSPORT_VPN);
            // The USB transport constant exists only from Android 12 (S) on, so older versions
            // leave it out.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S){
                builder.addTransportType(NetworkCapabilities.TRANSPORT_USB);
            }

            callback = new NetworkCallback();

            cm.registerNetworkCallback(builder.build(), callback);
        }
    }

    private boolean isOnlineInternal(){
        ConnectivityManager cm = (ConnectivityManager) mManagers.getMainActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // From Android 6 (M) on, the active network's capabilities are checked against the same
        // transports as the request. Older versions fall back to NetworkInfo.isConnected.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network activeNetwork = cm.getActiveNetwork();
            if (activeNetwork == null) return false;

            NetworkCapabilities caps = cm.getNetworkCapabilities(activeNetwork);
            // && binds tighter than ||, so USB counts only on Android 12 and later, and only
            // alongside the internet capability check.
            return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && (
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) ||
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
                    android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S && caps.hasTransport(NetworkCapabilities.TRANSPORT_USB));
        }
        else {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        }
    }

    private void UpdateIsOnlineState(){
        boolean isOnlineNow = isOnlineInternal();
        // Listeners hear only real changes. For example, losing Wi-Fi while cellular stays active
        // leaves the result true, so nothing is sent.
        if(isOnlineNow != isOnline){
            isOnline = isOnlineNow;

            // A copy is walked, so a listener may add or remove listeners from inside accept.
            for(Consumer<Boolean> listener: new ArrayList<>(listeners)){
                listener.accept(isOnline);
            }
        }
    }

    /**
     * The system calls these methods on its own thread, so each one takes the outer object's lock.
     * Each event rereads the active network instead of relying on which network the event named.
     */
    private class NetworkCallback extends ConnectivityManager.NetworkCallback {
        @Override
        public void onAvailable(Network network) {
            synchronized (InternetUtils.this){
                UpdateIsOnlineState();
            }
        }

        @Override
        public void onLost(Network network) {
            synchronized (InternetUtils.this){
                UpdateIsOnlineState();
            }
        }
    }
}
