package com.bravador.dinhunter;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.cyrador.iceage";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 20001010;
    public static final String VERSION_NAME = "2.0.1";
    public static final String FLAVOR_edition = "iceage";
    public static final String FLAVOR_resources = "ResIceageInline";
    public static final String FLAVOR = "iceageResIceageInline";
}
