package sbs.bluetech.lostguard;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "sbs.bluetech.lostguard";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "0.9.2";
  public static final int VERSION_CODE = 26;
  public static final String API_BASE_URL = "https://app.example/api/v1/";
  public static final String WEB_ORIGIN = "https://app.example/dashboard";
  public static final String UPDATE_MANIFEST_URL = "https://app.example/lostguard-app-version.json";
}
