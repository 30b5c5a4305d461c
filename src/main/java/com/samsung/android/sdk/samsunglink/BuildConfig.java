package com.samsung.android.sdk.samsunglink;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
