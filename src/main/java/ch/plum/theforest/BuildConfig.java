package ch.plum.theforest;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "ch.plum.theforest";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 8;

  public static final String VERSION_NAME = "0.2.6";

  public static final boolean LAZY_JIT = false;
}
