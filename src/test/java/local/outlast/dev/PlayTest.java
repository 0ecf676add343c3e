/*
 * Runs the play screen of MainActivity in a 2400 by 1144 dp landscape configuration, and the test
 * acts as the host: it calls the surface callbacks, window focus, touches and key events itself.
 * play saves an 800 x 600 profile and presses PLAY. start triggers the engine through
 * surfaceChanged, and each effect is then read as a line in the run log named after the session
 * extra. The checks cover surface size per scaling choice, a single start per run, taps and drags
 * scaled to render coordinates, HUD holds and toggles, and hardware keys. They also check that
 * input is dropped before start, after end and on pause.
 */
package local.outlast.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;

/** The host's part is played here: surface callbacks, touches, keys and window focus. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w2400dp-h1144dp-land-mdpi")
public class PlayTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private SurfaceView surface;
    private File log;

    /** Saves an 800 x 600 profile with this scaling, presses PLAY and gives the window focus. */
    private void play(int scaling) throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("session", "0123456789abcdef")).setup();
        activity = controller.get();
        // The log file name carries the session extra passed in the intent above.
        log = new File(activity.getFilesDir(), "run-0123456789abcdef.log");
        Screen.stage(activity);
        Screen.click(activity, "Settings");
        // Choice 0 of Render resolution is 800 x 600, the first entry of LauncherConfig.MODES.
        Screen.spinner(activity, "Render resolution").setSelection(0);
        Screen.spinner(activity, "Screen scaling").setSelection(scaling);
        Screen.click(activity, "Save settings");
        Screen.click(activity, "Back to launcher");
        Screen.click(activity, "PLAY");
        focus(true);
        // The engine surface is the first child of the first child of the content view.
        surface = (SurfaceView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }
    private void focus(boolean focused) {
        ((ShadowViewRootImpl) Shadow.extract(activity.getWindow().getDecorView().getViewRootImpl()))
                .callWindowFocusChanged(focused);
        Screen.idle();
    }
    private String log() throws Exception {
        // Returns an empty string until the log exists, so await predicates can poll it before the
        // engine writes anything.
        return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
    }
    private void start() throws Exception {
        // The engine starts from surfaceChanged on another thread, so this waits until its start
        // line appears.
        activity.surfaceChanged(surface.getHolder(), 0, surface.getWidth(), surface.getHeight());
        Screen.await(() -> log().startsWith("start "));
    }
    private void end() throws Exception {
        // Destroying the surface ends the run, and the toast reports the engine's return value.
        activity.surfaceDestroyed(surface.getHolder());
        Screen.await(() -> ShadowToast.showedToast("Original engine returned 0. See terminal log."));
    }
    private void press(String control) {
        View hud = Screen.find(activity, control);
        // Touches the middle of the control.
        Screen.touch(hud, MotionEvent.ACTION_DOWN, hud.getWidth() / 2f, hud.getHeight() / 2f);
    }
    private void lift(String control) {
        // Lifts at (1, 1), inside the control.
        Screen.touch(Screen.find(activity, control), MotionEvent.ACTION_UP, 1, 1);
    }

    @Test public void playSizesTheSurfaceAndRunsTheEngineOnce() throws Exception {
        play(0);
        // 1440 x 1080 keeps the 4:3 shape of 800 x 600 (1080 * 800 / 600 = 1440), while scaling 1
        // below fills the full 2400 width.
        assertEquals(1440, surface.getWidth());
        assertEquals(1080, surface.getHeight());
        Screen.find(activity, "RUN");
        start();
        // The start line names the game root under files/game and the render size.
        assertTrue(log().startsWith("start " + new File(activity.getFilesDir(), "game") + " 800x600\n"));
        // A second surfaceChanged must not start the engine again; the sleep gives a wrong second
        // start time to reach the log.
        activity.surfaceChanged(surface.getHolder(), 0, 1440, 1080);
        Thread.sleep(50);
        assertEquals(1, log().split("start ").length - 1);
        end();
        assertEquals("Original engine returned 0. See terminal log.", ShadowToast.getTextOfLatestToast());

        play(1);
        assertEquals(2400, surface.getWidth());
        assertEquals(1080, surface.getHeight());
    }

    @Test public void tapsPressAndReleaseAndDragsLook() throws Exception {
        play(0);
        start();
        // A tap at the surface centre is scaled from 1440 x 1080 to 800 x 600, giving 720 * 800 /
        // 1440 = 400 and 540 * 600 / 1080 = 300.
        Screen.touch(surface, MotionEvent.ACTION_DOWN, 720, 540);
        Screen.touch(surface, MotionEvent.ACTION_UP, 720, 540);
        assertTrue(log().endsWith("touch 0 400 300\n"));
        // The release follows 90 ms after the tap: there is nothing at 89 ms and a touch 2 line at
        // 90 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(89));
        assertFalse(log().contains("touch 2"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(log().endsWith("touch 0 400 300\ntouch 2 400 300\n"));

        // The drag moves 36 px right and then 27 px down, which is logged as touch 3 deltas in
        // render units: 36 * 800 / 1440 = 20 and 27 * 600 / 1080 = 15.
        Screen.touch(surface, MotionEvent.ACTION_DOWN, 100, 100);
        Screen.touch(surface, MotionEvent.ACTION_MOVE, 136, 100);
        Screen.touch(surface, MotionEvent.ACTION_MOVE, 136, 127);
        Screen.touch(surface, MotionEvent.ACTION_UP, 136, 127);
        Screen.idle();
        assertTrue(log().endsWith("touch 2 400 300\ntouch 3 20 0\ntouch 3 0 15\n"));
    }

    @Test public void hudHoldsTogglesAndQueuesKeys() throws Exception {
        // A separate activity first selects JUMP in the editor and hides it with Show, so the play
        // screen built afterwards leaves JUMP out.
        MainActivity editor = Robolectric.setupActivity(MainActivity.class);
        Screen.click(editor, "Controls");
        Screen.touch(Screen.find(editor, "JUMP"), MotionEvent.ACTION_DOWN, 1, 1);
        Screen.click(editor, "Show");
        play(0);
        assertTrue(Screen.shown(activity).stream().noneMatch(v -> "JUMP".equals(v.getContentDescription())));
        start();
        // RUN is held: press logs its down line and lift logs its up line.
        press("RUN");
        assertTrue(log().endsWith("control 160 42 down\n"));
        lift("RUN");
        assertTrue(log().endsWith("control 160 42 up\n"));
        View move = Screen.find(activity, "MOVE");
        // MOVE is touched at its right edge at half height, and logs one down and one up line.
        Screen.touch(move, MotionEvent.ACTION_DOWN, move.getWidth(), move.getHeight() / 2f);
        lift("MOVE");
        // CROUCH and ZOOM IN each log only a down line across press and lift, so they toggle
        // instead of holding.
        press("CROUCH");
        lift("CROUCH");
        press("ZOOM IN");
        lift("ZOOM IN");
        assertTrue(log().endsWith("control 68 32 down\ncontrol 68 32 up\ncontrol 162 29 down\ncontrol 256 0 down\n"));
        press("RUN");
        // Losing focus releases the held RUN and the toggled CROUCH, whose up lines are the last
        // two logged.
        focus(false);
        assertTrue(log().endsWith("control 160 42 down\ncontrol 160 42 up\ncontrol 162 29 up\n"));
    }

    @Test public void hardwareKeysGoToTheEngineWhileItRuns() throws Exception {
        play(0);
        start();
        // DPAD_UP is consumed and logged as a menu line, while volume up leaves the log unchanged.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        assertTrue(log().endsWith("menu 38 72 journal down\n"));
        String before = log();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(before, log());
    }

    @Test public void inputIsIgnoredBeforeTheEngineStartsAndAfterItEnds() throws Exception {
        play(0);
        // Before start this press and lift log nothing, and the later CROUCH press logs a down
        // line, so the earlier toggle did not count.
        press("CROUCH");
        lift("CROUCH");
        start();
        press("CROUCH");
        assertTrue(log().endsWith("control 162 29 down\n"));
        end();
        String ended = log();
        // After end, surface taps, HUD presses and keys must all leave the log unchanged.
        Screen.touch(surface, MotionEvent.ACTION_DOWN, 720, 540);
        Screen.touch(surface, MotionEvent.ACTION_UP, 720, 540);
        press("RUN");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        Screen.idle();
        assertEquals(ended, log());
    }

    @Test public void pauseReleasesHeldKeys() throws Exception {
        play(0);
        start();
        press("RUN");
        // Pausing the activity releases the held RUN.
        controller.pause();
        assertTrue(log().endsWith("control 160 42 down\ncontrol 160 42 up\n"));
    }
}
