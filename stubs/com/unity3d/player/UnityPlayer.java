// Stand-in for the Unity engine's player class: only the activity that Unity's own activity sets.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;
}
