package cn.jalvilia.mobile.gui;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
