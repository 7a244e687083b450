package com.bravador.dinhunter;

/**
 * Generic constants for application.
 */
public interface Constants {
    /**
     * This is the URL prefix for bundled assets. HELP_FILES_URL is this prefix followed by
     * "Help/".
     */
    static final String ASSETS_ROOT = "file:///android_asset/";

    // SharedPrefs
    static final String PREFS_NAME = "DinHunterPreferences";
    /**
     * These keys live in the PREFS_NAME preferences file. Renaming a key or the file orphans
     * values already stored on devices.
     */
    static final String KEY_PRO_VERSION = "proVersionPurchased";

    static final String KEY_PRO_VERSION_PRICE = "proVersionPrice";
    static final String KEY_PRO_VERSION_SALE = "proVersionSale";



    // AppLovin SDK key
    static final String APPLOVIN_SDK_KEY = "YOUR_APPLOVIN_SDK_KEY";

    // URL of help files inside assets
    public static final String HELP_FILES_URL = "file:///android_asset/Help/";

    // You must use the public key belonging to your publisher account
    public final static String EXPANSION_DOWNLOADER_BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    /**
     * The salt length is 20 bytes.
     */
    public final static byte[] EXPANSION_DOWNLOADER_SALT = new byte[]{
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
    };
}
