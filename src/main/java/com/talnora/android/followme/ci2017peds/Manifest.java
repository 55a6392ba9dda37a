/*
 * Exposes the package-scoped C2D_MESSAGE permission name as a string constant.
 */
package com.talnora.android.followme.ci2017peds;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.talnora.android.followme.ci2017peds.permission.C2D_MESSAGE";
  }
}
