// Stand-in for Unity's player class, which the Unity host brings: it keeps each message it is sent.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
	/// every message sent to the game, in order, as "gameObject.methodName(message)"
	public static final List<String> messages = Collections.synchronizedList( new ArrayList<String>() );

	public static void UnitySendMessage( String gameObject, String methodName, String message ) {
		messages.add( gameObject + "." + methodName + "(" + message + ")" );
	}
}
