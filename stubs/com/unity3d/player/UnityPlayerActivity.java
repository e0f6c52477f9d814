// Stand-in for Unity's player activity, which the Unity host brings: the game's screen.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
