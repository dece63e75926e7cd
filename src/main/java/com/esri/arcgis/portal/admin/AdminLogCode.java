/*
 * Holds one shared static string: b(String) sets it and b() returns it.
 */
package com.esri.arcgis.portal.admin;

public class AdminLogCode {
	private static String state;

	public static void b(String state) {
		AdminLogCode.state = state;
	}

	public static String b() {
		return state;
	}
}
