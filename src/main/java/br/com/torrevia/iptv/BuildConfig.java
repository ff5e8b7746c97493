package br.com.torrevia.iptv;

public final class BuildConfig {
    public static final String APPLICATION_ID = "br.com.torrevia.mobile";
    public static final String API_BASE_URL = "https://api.example/";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 1000010;
    public static final String VERSION_NAME = "1.0.4";
}
