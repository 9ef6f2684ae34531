// Stand-in for Unity's player activity, which is a host that is not rebuilt: only what this plug-in uses.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Unlike Unity's activity, this creates no player or view.
		UnityPlayer.currentActivity = this;
	}
}
