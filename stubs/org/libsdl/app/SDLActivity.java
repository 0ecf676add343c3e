/*
 * Stand-in for SDL's activity class: only getContext, which answers the context given to SDL.
 */
package org.libsdl.app;

import android.content.Context;

public class SDLActivity {
    public static Context getContext() { return SDL.getContext(); }
}
