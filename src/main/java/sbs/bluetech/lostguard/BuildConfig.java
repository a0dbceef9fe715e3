package sbs.bluetech.lostguard;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "sbs.bluetech.lostguard";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "0.9.2";
  public static final int VERSION_CODE = 26;
  // -Dlostguard.origin=... points all three addresses at another origin.
  private static final String ORIGIN = System.getProperty("lostguard.origin", "https://app.example");
  public static final String API_BASE_URL = ORIGIN + "/api/v1/";
  public static final String WEB_ORIGIN = ORIGIN + "/dashboard";
  public static final String UPDATE_MANIFEST_URL = ORIGIN + "/lostguard-app-version.json";
}
