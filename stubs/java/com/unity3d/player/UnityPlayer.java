// Stand-in for the Unity engine's player view: one child view plays the engine's surface, and
// messages to the game's scripts are printed and logged instead of being delivered.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
        currentActivity = (Activity) context;
        addView(new View(context));
    }

    public static void UnitySendMessage(String object, String method, String message) {
        String line = object + " " + method + " " + message;
        System.out.println("UnitySendMessage " + line);
        Log.i("Unity", line);
    }
}
