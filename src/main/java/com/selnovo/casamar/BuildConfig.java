package com.selnovo.casamar;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
}
