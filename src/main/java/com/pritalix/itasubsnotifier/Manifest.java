/*
 * Exposes the application's custom permission name as a compile-time string constant.
 */
package com.pritalix.itasubsnotifier;

public final class Manifest {

  public static final class permission {
    public static final java.lang.String C2D_MESSAGE="com.pritalix.itasubsnotifier.permission.C2D_MESSAGE";
  }

}
