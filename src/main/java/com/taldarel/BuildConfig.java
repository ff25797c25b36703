package com.taldarel;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public final static boolean DEBUG = false;
    public final static String APPLICATION_ID = "com.taldarel.trainerapp";
    public final static String BUILD_TYPE = "release";
    public final static String FLAVOR = "trainerapp";
    public final static int VERSION_CODE = 33;
    public final static String VERSION_NAME = "Love Eat Move 3.11";
    
	public static final Boolean CUSTOM = true;
	 public static final Boolean CHART1BLACK = false;
	 public static final Boolean CHART2GREY = false;
	 public static final Boolean LOGINBUTTONBLACK = false;
}
