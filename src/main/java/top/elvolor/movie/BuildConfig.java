package top.elvolor.movie;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "top.elvolor.movie";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.9.30";
  public static final int VERSION_CODE = 4103;
}
