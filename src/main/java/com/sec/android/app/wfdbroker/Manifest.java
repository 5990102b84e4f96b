/*
 * Exposes the permission name as a compile-time string constant for code.
 */
package com.sec.android.app.wfdbroker;

public final class Manifest {
  public static final class permission {
    public static final String WfdBroker = "com.sec.permission.WfdBroker";
  }
}
