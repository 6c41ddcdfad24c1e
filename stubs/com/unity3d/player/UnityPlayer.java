package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's UnityPlayer, which the host game brings: only the activity that
 * the plug-ins read.
 */
public class UnityPlayer {
    public static Activity currentActivity;
}
