package com.galtaza.ptt;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
