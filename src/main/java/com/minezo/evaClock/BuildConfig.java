package com.minezo.evaClock;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
}
