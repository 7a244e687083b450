/*
 * Stand-in for the FMOD sound engine's Java side (org.fmod.FMOD): init and close, and the audio
 * queries that the activity logs, answered from the device (AudioManager properties,
 * PackageManager audio features, Bluetooth A2DP).
 */
package org.fmod;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;

public class FMOD {
    private static Context gContext;

    public static void init(Context context) {
        gContext = context;
    }

    public static void close() {
        gContext = null;
    }

    public static boolean supportsLowLatency() {
        return gContext != null && gContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);
    }

    public static boolean proAudioFlag() {
        return gContext != null && gContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_PRO);
    }

    public static int getOutputSampleRate() {
        return parseProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
    }

    public static int getOutputBlockSize() {
        return parseProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
    }

    @SuppressWarnings("deprecation")
    public static boolean isBluetoothOn() {
        AudioManager audioManager = audioManager();
        return audioManager != null && (audioManager.isBluetoothA2dpOn() || audioManager.isBluetoothScoOn());
    }

    private static int parseProperty(String name) {
        AudioManager audioManager = audioManager();
        String value = audioManager != null ? audioManager.getProperty(name) : null;
        try {
            return value != null ? Integer.parseInt(value) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static AudioManager audioManager() {
        return gContext != null ? (AudioManager) gContext.getSystemService(Context.AUDIO_SERVICE) : null;
    }
}
