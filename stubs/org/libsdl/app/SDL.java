/*
 * Stand-in for SDL's Java side, whose native libraries (SDL3, FAudio) can't be had here: only the
 * members that MainActivity's audio init calls. It keeps the context it is given.
 */
package org.libsdl.app;

import android.content.Context;

public class SDL {
    private static Context context;

    public static void setupJNI() { }
    public static void initialize() { }
    public static void setContext(Context context) { SDL.context = context; }
    public static Context getContext() { return context; }
}
