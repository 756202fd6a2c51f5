/*
 * Writes messages to the log under tag "Mouse" only while enabled is true, and it starts false.
 */
package com.melvelio.goatonscreen.animation;

import android.util.Log;

public class MouseLog {
    
    private static boolean enabled = false;
    
    public static final void log(String s) {
        if(enabled) {
            Log.i("Mouse", s);
        }
    }

}
