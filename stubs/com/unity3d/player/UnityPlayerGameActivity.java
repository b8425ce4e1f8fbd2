// Plain stand-in for Unity's game activity, which is not rebuilt: only Activity's own behaviour.
package com.unity3d.player;

public class UnityPlayerGameActivity extends android.app.Activity {}
