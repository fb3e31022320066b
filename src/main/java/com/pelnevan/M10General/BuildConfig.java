package com.pelnevan.M10General;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
