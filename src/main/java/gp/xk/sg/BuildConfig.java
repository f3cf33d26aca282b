package gp.xk.sg;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
