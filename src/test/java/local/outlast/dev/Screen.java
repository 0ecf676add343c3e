package local.outlast.dev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Test helper: reads and presses what the current page shows, and stages a game root. */
public final class Screen {
    static final String INI = "[SystemSettings]\nResX=1280\nResY=720\nMaxAnisotropy=4\n"
            + "DynamicShadows=True\nMaxShadowResolution=1024\nBloom=True\nMotionBlur=False\n"
            + "AmbientOcclusion=False\nUseVsync=True\n\n[SystemSettingsBucket1]\nResX=1024\n"
            + "MaxAnisotropy=1\nbUseFullscreen=True\n\n[SystemSettingsBucket2]\nMaxAnisotropy=16\n\n"
            + "[Engine.Client]\nMaxAnisotropy=8\n";

    public static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    /** Lets the main looper run until a background thread's work shows, for at most five seconds. */
    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    static List<View> shown(Activity activity) {
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        return views;
    }
    private static void collect(View view, List<View> views) {
        if (!view.isShown()) return;
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), views);
        }
    }
    public static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        for (View v : shown(activity)) if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        return out.toString();
    }
    /** The shown view whose text or content description is exactly this. */
    static View find(Activity activity, String text) {
        for (View v : shown(activity)) {
            if (text.contentEquals(v instanceof TextView ? ((TextView) v).getText() : "")
                    || text.contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription())) return v;
        }
        throw new AssertionError("Not shown: " + text + "\n" + texts(activity));
    }
    /** The spinner in the row with this label. */
    static Spinner spinner(Activity activity, String label) {
        return (Spinner) ((ViewGroup) find(activity, label).getParent()).getChildAt(1);
    }
    /** One touch event at (x, y) in the view, which here are also the raw coordinates. */
    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
    static void click(Activity activity, String text) { find(activity, text).performClick(); idle(); }

    /** A game root in files/game as the PC setup tool leaves it, with the engine INI. */
    static File stage(Context context) throws Exception {
        File root = new File(context.getFilesDir(), "game");
        File config = new File(root, "GameFiles/OLGame/Config");
        config.mkdirs();
        Files.write(new File(root, "OLGame.bin").toPath(), new byte[]{1});
        Files.write(new File(config, "OLSystemSettings.ini").toPath(), INI.getBytes(StandardCharsets.UTF_8));
        return root;
    }
}
