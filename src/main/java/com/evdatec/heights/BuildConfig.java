package com.evdatec.heights;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
