/*
 * Hands every Android touch event on attached views to native JNI code.
 */
package com.cyralix.iceshell;

import android.view.MotionEvent;
import android.view.View;

public class ISTouchListener implements View.OnTouchListener {
    /**
     * Android treats a true result as the touch being consumed.
     */
    @Override
    public native boolean onTouch(View v, MotionEvent event);
}
