package ir.dralevel.ultrapowersave.free;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
