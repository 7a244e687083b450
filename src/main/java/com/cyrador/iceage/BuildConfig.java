package com.cyrador.iceage;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
