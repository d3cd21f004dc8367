package com.calvazo.takeiteasy;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
