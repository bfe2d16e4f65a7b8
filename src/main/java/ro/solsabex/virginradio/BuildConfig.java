package ro.solsabex.virginradio;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ro.solsabex.virginradio";
  public static final String BUILD_TYPE = "playstore";
  public static final String VERSION_NAME = "1.6.2";
  public static final boolean USE_CRASHLYTICS = true;
  public static final int VERSION_CODE = 34;
}
