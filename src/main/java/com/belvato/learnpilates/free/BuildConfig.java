package com.belvato.learnpilates.free;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
