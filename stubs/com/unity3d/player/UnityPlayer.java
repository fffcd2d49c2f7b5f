// Stand-in for Unity's UnityPlayer: Unity is not rebuilt here. It holds the current activity and
// prints each message that Unity would receive.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
	public static Activity currentActivity;

	/**
	 * Prints the message, unlike Unity, which delivers it to a GameObject.
	 */
	public static void UnitySendMessage(String objectName, String methodName, String parameter)
	{
		System.out.println("Unity <- " + objectName + "." + methodName + "(" + parameter + ")");
	}
}
