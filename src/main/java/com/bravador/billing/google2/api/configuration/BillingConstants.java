/*
 * Constant skus, display names and the Play key; BillingConfiguration pairs each ID with its name
 * and returns GOOGLE_BASE64 as the app key.
 */
package com.bravador.billing.google2.api.configuration;

public class BillingConstants {
    public static final String PACK2_ID = "com.cyrador.iceage.bundle.two";
    public static final String PACK1_ID = "com.cyrador.iceage.bundle.one";

    public static final String PACK1_NAME = "PRO HUNTING BUNDLE";
    public static final String PACK2_NAME = "EXTREME HUNTING BUNDLE";


    public static final String GOOGLE_BASE64 = "YOUR_GOOGLE_PLAY_LICENSE_KEY";
}
