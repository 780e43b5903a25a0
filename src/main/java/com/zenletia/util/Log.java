package com.zenletia.util;

/**
 * Log writes tagged messages for the environment the library runs in.
 */
public class Log {
	public enum ENVIRONMENT {
		JAVA_CONSOLE
	}
	
	/**
	 * JAVA_CONSOLE is the default, so messages print with no setup.
	 */
	private static ENVIRONMENT environment = ENVIRONMENT.JAVA_CONSOLE;
	
	public static synchronized void setEnvironment(ENVIRONMENT newEnvironment) {
		environment = newEnvironment;
	}
	
	/**
	 * Debug message, written to standard output in JAVA_CONSOLE.
	 */
	public static void d(String tag, String message) {
		// Any other environment drops the message. JAVA_CONSOLE is the only value defined.
		if (environment == ENVIRONMENT.JAVA_CONSOLE) {
			System.out.println(tag + " : " + message);
		}
	}
	
	/**
	 * Error message, written to standard error in JAVA_CONSOLE.
	 */
	public static void e(String tag, String message) {
		if (environment == ENVIRONMENT.JAVA_CONSOLE) {
			System.err.println(tag + " : " + message);
		}
	}
}
