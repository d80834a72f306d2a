/*
 * Process-wide flags, read and written directly as static fields by callers.
 */
package com.sollenor.sula;

public class Config {

  public static boolean enableMouseTrack = false;

  public static boolean shizukuEnabled;
}
