package com.bradevik.gamecenter;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
