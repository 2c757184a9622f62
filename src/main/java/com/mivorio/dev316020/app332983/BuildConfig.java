package com.mivorio.dev316020.app332983;

/** The build flags the Android build tools would generate. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
