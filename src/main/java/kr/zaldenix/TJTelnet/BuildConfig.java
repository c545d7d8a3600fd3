package kr.zaldenix.TJTelnet;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
