/*
 * Holds permission name strings as constants, grouped under a nested permission class.
 */
package com.solvolix.umx;

public final class Manifest  {
   public static final class permission {
     public static final String INTERACT_ACROSS_USERS_FULL="android.permission.INTERACT_ACROSS_USERS_FULL";
     public static final String JPUSH_MESSAGE="com.solvolix.umx.permission.JPUSH_MESSAGE";
  }
}
