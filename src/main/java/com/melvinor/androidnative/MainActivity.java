package com.melvinor.androidnative;

import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

// the app's activity: Unity's player, made known to Bridge

public class MainActivity extends UnityPlayerActivity
{
	/**
	 * Set by each onCreate to the newest activity; null before the first.
	 */
	public static MainActivity activity = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		activity = this;
		Bridge.CheckHandler();
	}
}
