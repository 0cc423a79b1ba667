/*
 * Shared constants that the receivers and services pick up by implementing this interface:
 * broadcast action strings, database-clear and network-check timings in milliseconds, and the
 * integer command codes sent to the update service under EXTRA_COMMAND.
 */
package com.htc.socialnetwork.provider;

public interface Constants {
	// Intent action
	public static final String SIGNAL_GO = "com.htc.content.Intent.ACTION_SOCIAL_GO";
	public static final String SIGNAL_PAUSE = "com.htc.content.Intent.ACTION_SOCIAL_PAUSE";
	/**
	 * The 30L keeps the product in long arithmetic, because 30*24*3600*1000 = 2,592,000,000 is
	 * larger than Integer.MAX_VALUE (2,147,483,647) and would overflow as an int.
	 */
	public static final long CLEAR_DB_THRESHOLD = 30L * 24 * 3600 * 1000;
	public static final long DEFAULT_CLEAR_INTERVAL = 2 * 3600 * 1000;

	// for database clear test
	public static final long TEST_CLEAR_DB_THRESHOLD = 10 * 60 * 1000;
	public static final long TEST_CLEAR_INTERVAL = 15 * 60 * 1000;

	/**
	 * 2*300*1000 = 600,000 ms, which is ten minutes; the boot interval below is half that.
	 */
	public static final int CHECK_NETWORK_INTERVAL = 2 * 300 * 1000;
	public static final int BOOT_CHECK_NETWORK_INTERVAL = 1 * 300 * 1000;

	/**
	 * Unlike the millisecond values above, this one is in seconds: 7200 s is two hours.
	 */
	public static final int DEFAULT_INTERVAL = 7200; // 2hr
	public static final String EXTRA_COMMAND = "COMMAND";
	public static final int COMMAND_DEFAULT = 0;
	public static final int COMMAND_AFTERBOOT = 1;
	public static final int COMMAND_CHECKNET = 2;
	public static final int COMMAND_CLEAR_USER = 3;
	public static final int COMMAND_AIRPLANE = 4;
	public static final int COMMAND_CONNECTIVITY = 5;
	public static final int COMMAND_TIMECHANGED = 6;

	public static final String PROP_CLEAN = "PROP_CLEAN";

}
