/*
 * Stand-in for the native engine (steam_api, outlast, outlast_dev libraries), which can't run
 * here: a Robolectric shadow of the natives that MainActivity calls. It keeps the configured render
 * size; nativeRun writes a start line to the diagnostic log it is given and blocks until the
 * surface is set to a zero size, then returns 0. Touch, control and menu-key calls append one line
 * each to that log and return true while the run lasts, false otherwise.
 */
package engine;

import android.view.Surface;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;

import local.outlast.dev.MainActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;

@Implements(MainActivity.class)
public class ShadowEngine extends ShadowActivity {
    private static final Object lock = new Object();
    private static int width, height;
    private static File log;
    private static boolean running;

    @Implementation protected static boolean nativeConfigureResolution(int w, int h) {
        if (w <= 0 || h <= 0) return false;
        width = w; height = h;
        return true;
    }
    /** Width in the high 32 bits, height in the low 32 bits. */
    @Implementation protected static long nativeActualRenderSize() { return (long) width << 32 | height; }
    @Implementation protected static boolean nativeAudio029Init() { return true; }

    @Implementation protected static int nativeRun(String root, String diagnosticLog) {
        synchronized (lock) {
            log = new File(diagnosticLog);
            running = true;
            append("start " + root + " " + width + "x" + height);
            while (running) {
                try { lock.wait(); } catch (InterruptedException e) { running = false; }
            }
        }
        return 0;
    }
    /** A zero size ends the run. */
    @Implementation protected static void nativeSetSurface(Surface surface, int w, int h) {
        if (w == 0 || h == 0) end();
    }
    @Implementation protected static boolean nativeTouch(int action, int x, int y, int time) {
        return append("touch " + action + " " + x + " " + y);
    }
    @Implementation protected static boolean nativeControl024(int key, int scan, boolean pressed, int time) {
        return append("control " + key + " " + scan + (pressed ? " down" : " up"));
    }
    @Implementation protected static boolean nativeMenuKey(int key, int scan, boolean journal,
                                                           boolean release, boolean repeat, int time) {
        return append("menu " + key + " " + scan + (journal ? " journal" : "")
                + (release ? " up" : " down") + (repeat ? " repeat" : ""));
    }

    /** Appends one line to the current log, if a run has given one, and tells whether it runs. */
    private static boolean append(String line) {
        synchronized (lock) {
            if (log == null) return false;
            try (FileWriter out = new FileWriter(log, true)) {
                out.write(line + "\n");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return running;
        }
    }
    private static void end() {
        synchronized (lock) { running = false; lock.notifyAll(); }
    }
    /** Ends a run still blocked and forgets the size and log. */
    @Resetter public static void reset() {
        end();
        synchronized (lock) { width = height = 0; log = null; }
    }
}
