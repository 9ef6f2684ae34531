// Stand-in for Unity's player, which is a host that is not rebuilt: only the members this plug-in calls.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	/** Log tag under which every message to the game is written. */
	public static final String TAG = "Unity";

	/** The game's activity, set by UnityPlayerActivity.onCreate. */
	public static Activity currentActivity;

	/** Hands a message to a GameObject's method; here it is logged as gameObject.method(parameter). */
	public static void UnitySendMessage(String gameObject, String methodName, String parameter) {
		Log.i(TAG, gameObject + "." + methodName + "(" + parameter + ")");
	}
}
