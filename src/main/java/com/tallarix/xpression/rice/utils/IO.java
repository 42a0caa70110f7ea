/*
 * Writes log lines to the console: Info and List go to standard output, and Warning goes to
 * standard error.
 */
package com.tallarix.xpression.rice.utils;

/**
 * Plain logging for the plug-in.
 */
public class IO {

	/**
	 * The tag comes first, in brackets, so Info("net", "up") prints "[net] up".
	 */
	public static void Info(String tag, String msg) {
		System.out.println("[" + tag + "] " + msg);
	}

	public static void Warning(String msg) {
		System.err.println("WARNING: " + msg);
	}

	public static void List(String msg) {
		System.out.println(msg);
	}
}
