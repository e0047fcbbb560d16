// Stand-in for the Unity engine's UnityPlayer (the engine is not rebuilt): it only logs each
// message under the tag "Unity", so a run can read what reached the game.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Unity would call method on the scene's gameObject; here both only become part of the
        // logged text.
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
