package com.BRARARA.S_EXTPLUG;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
