package com.example.morecambewalks;

/**
 * BuildConfig – build metadata and application configuration values for the debug build.
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.example.morecambewalks";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.2";
  public static final long BUILD_TIME = 1784795780044L;

  public static final String BASE_URL = "https://www.trailhost.example";
  public static final String ADMIN_DEVICE_ID = "YOUR_ADMIN_DEVICE_ID";
  public static final float RECORDING_ANGLE = 100.0f;
  public static final double RECORDING_DISTANCE = 5.0;

  public static final String ROUTE_LINE_COLOR = "#880000";
  public static final int ROUTE_LINE_WIDTH_DP = 5;
  public static final int ROUTE_WAYPOINT_RADIUS_DP = 10;
  public static final String ROUTE_WAYPOINT_COLOR = "#FF0000";
  public static final int PARTICIPANT_FADE_THRESHOLD_MINUTES = 120;
  public static final float WALK_EXPORT_ANGLE = 15.0f;
  public static final double DEFAULT_ZOOM_LEVEL = 18.5;
  public static final float TTS_SPEECH_RATE = 1.0f;
  public static final String TTS_SLOW_DOWN_MESSAGE = "Please slow down <USER>!!!!, You are going too fast to hear the commentary in real time!!!!";
  public static final String TTS_WAIT_SNIPPET = "Just a moment <USER>!!";
  public static final double OFF_TRACK_DISTANCE_THRESHOLD = 15.0;
  public static final int OFF_TRACK_COUNT_THRESHOLD = 3;
  public static final float TTS_PITCH = 1.0f;
  public static final int FEATURE_ICON_SIZE_DP = 32;
  public static final double PROXIMITY_ALERT_DISTANCE = 10.0;
  public static final float AUDIO_DUCK_AMOUNT = 0.2f;
  public static final String TTS_PHOTO_WARNING = "Please take a photo at this point, it can be a selfie if you like. Warning: The photo will be uploaded to our server and be publicly viewable.";

  public static final String BUILD_TIMESTAMP = "23jul26_0936";
}
