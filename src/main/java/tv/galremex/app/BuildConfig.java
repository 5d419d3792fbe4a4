package tv.galremex.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "tv.galremex.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.0.2";
  public static final String BASE_URL = "https://sportsapp.example";
  public static final String VERSION_URL = "https://sportsapp.example/app/version.json";
}
