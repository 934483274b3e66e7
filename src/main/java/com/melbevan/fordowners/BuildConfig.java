package com.melbevan.fordowners;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
