package com.taldator.apk;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
