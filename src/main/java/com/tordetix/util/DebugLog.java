/*
 * Prints exception stack traces and asterisk-framed messages, the latter through one private
 * standard-output helper.
 */
package com.tordetix.util;

public class DebugLog {
	public static void logException(Exception ex) {
		ex.printStackTrace();
	}
	
	public static void logMessage(String msg) {
		printLine("****" + msg + "****");
	}
	
	private static void printLine(String str) {
		System.out.println(str);
	}
}
