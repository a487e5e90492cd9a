package com.calvelin.faimlyTree;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "com.calvelin.faimlyTree";
	public static final String BUILD_TYPE = "release";
		public static final String UTSVersion = "32343134354133";
	public static final int VERSION_CODE = 201;
    public static final String VERSION_NAME = "2.0.1";
	public static final String OAK = "YOUR_OAK_KEY";
}
