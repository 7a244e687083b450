/*
 * Publishes one permission name as a string constant.
 */
package com.cyrador.iceage;

public final class Manifest {
  public static final class permission {
    /**
     * Compile-time constant, so callers inline its value.
     */
    public final static java.lang.String C2D_MESSAGE = "com.cyrador.iceage.permission.C2D_MESSAGE";
  }
}
