/*
 * Stand-in for the Unity engine's player, which no registry serves: a plain view where the engine
 * would draw, and UnitySendMessage, which prints each message that the engine's scripts would
 * receive.
 */
package com.unity3d.player;

import android.content.Context;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

	/**
	 * Starts no engine here, unlike Unity's constructor, which loads it.
	 */
	public UnityPlayer(Context context) {
		super(context);
	}

	public static void UnitySendMessage(String className, String methodName, String message) {
		System.out.println("UnitySendMessage " + className + "." + methodName + ": " + message);
	}
}
