package ai.ogin.voice;

public final class BuildConfig {
    public static final String APPLICATION_ID = "ai.ogin.voice";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final int VERSION_CODE = 11;
    public static final String VERSION_NAME = "0.2.0-beta.10";
}
