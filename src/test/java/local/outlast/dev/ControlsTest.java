/*
 * Drives the on-screen controls editor of MainActivity under Robolectric, with the test making
 * every touch itself. The editor opens from Controls and must show every label in CONTROLS. RUN is
 * then selected, dragged, resized, faded and hidden; Done saves the changes, and reopening the
 * editor shows they were kept. Reset layout, once confirmed in its dialog, puts RUN back at its
 * first place and shows it again.
 */
package local.outlast.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    /**
     * The labels the editor must show; find throws an AssertionError that lists what is shown when
     * one is missing.
     */
    private static final String[] CONTROLS = {"MOVE", "RUN", "CROUCH", "CAMERA", "USE", "JUMP", "NIGHT",
            "BATTERY", "PAUSE", "ZOOM IN", "ZOOM OUT", "LEAN LEFT", "LEAN RIGHT", "DOCUMENTS / NOTES"};

    /**
     * The horizontal centre in pixels is the left margin plus half the layout width, so each
     * control must sit in a FrameLayout with an explicit width; a left margin of 100 and a width
     * of 80 give 140.
     */
    private static int center(View view) {
        FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) view.getLayoutParams();
        return place.leftMargin + place.width / 2;
    }
    /** The tools row: name, "Size", size bar, "Opacity", opacity bar, Show. */
    private static ViewGroup tools(MainActivity activity) {
        // The row is reached through the Show check box, so the casts below rely on children 2, 4
        // and 5 being the size bar, the opacity bar and Show.
        return (ViewGroup) Screen.find(activity, "Show").getParent();
    }

    @Test public void editorSelectsMovesSizesHidesAndResets() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Screen.click(activity, "Controls");
        for (String control : CONTROLS) Screen.find(activity, control);
        View run = Screen.find(activity, "RUN");
        int start = center(run);
        // A touch down selects RUN and fills the tools row; x 200 is only the start of the drag
        // that follows.
        Screen.touch(run, MotionEvent.ACTION_DOWN, 200, 10);
        SeekBar size = (SeekBar) tools(activity).getChildAt(2), opacity = (SeekBar) tools(activity).getChildAt(4);
        CheckBox show = (CheckBox) tools(activity).getChildAt(5);
        // texts joins shown texts with newlines, so this checks that the row's name label reads
        // RUN directly before "Size".
        assertTrue(Screen.texts(activity).contains("\nRUN\nSize\n"));
        assertEquals(9, size.getProgress());
        assertEquals(51, opacity.getProgress());
        assertTrue(show.isChecked());

        // Moving from x 200 to x 140 drags RUN 60 pixels left; the delta of 1 allows for rounding
        // in center.
        Screen.touch(run, MotionEvent.ACTION_MOVE, 140, 10);
        Screen.touch(run, MotionEvent.ACTION_UP, 140, 10);
        assertEquals(start - 60, center(run), 1);
        // The listeners are called directly with fromUser true, as a user moving the bars would
        // call them.
        shadowOf(size).getOnSeekBarChangeListener().onProgressChanged(size, 20, true);
        shadowOf(opacity).getOnSeekBarChangeListener().onProgressChanged(opacity, 85, true);
        show.performClick();
        Screen.click(activity, "Done");
        Screen.find(activity, "PLAY");

        Screen.click(activity, "Controls");
        run = Screen.find(activity, "RUN");
        // A down and an up at the same x select RUN without moving it, so its saved place and tool
        // values can be read back.
        Screen.touch(run, MotionEvent.ACTION_DOWN, 200, 10);
        Screen.touch(run, MotionEvent.ACTION_UP, 200, 10);
        assertEquals(start - 60, center(run), 1);
        assertEquals(20, ((SeekBar) tools(activity).getChildAt(2)).getProgress());
        assertEquals(85, ((SeekBar) tools(activity).getChildAt(4)).getProgress());
        assertFalse(((CheckBox) tools(activity).getChildAt(5)).isChecked());

        Screen.click(activity, "Reset layout");
        // The reset runs only after the positive button, and idle lets it finish before the centre
        // is compared with the first one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
        assertEquals(start, center(Screen.find(activity, "RUN")), 1);
        Screen.touch(Screen.find(activity, "RUN"), MotionEvent.ACTION_DOWN, 200, 10);
        assertTrue(((CheckBox) tools(activity).getChildAt(5)).isChecked());
        Screen.click(activity, "Done");
        // Done returns to the home page, which here shows Browse Game Folder because no game root
        // was staged.
        Screen.find(activity, "Browse Game Folder");
    }
}
