/*
 * Stand-in for GREE's dashboard screens (see GreePlatform): it prints the screen that it is asked
 * to show, and its params.
 */
package net.gree.asdk.api.ui;

import android.content.Context;

import java.util.TreeMap;

public class Dashboard {

	public static boolean launch(Context context, int type, TreeMap<String, Object> params) {
		System.out.println("GREE dashboard screen " + type + ": " + params);
		return true;
	}
}
