package com.telmerex.flocker.home;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
