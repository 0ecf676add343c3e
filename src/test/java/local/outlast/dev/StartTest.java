/*
 * Robolectric tests of the home page: one checks its status text, the audio init log and its
 * buttons, then stages game files and expects a fresh page to say they are ready; the other clicks
 * the channel button and expects an https view intent, or a toast once no activity can take it.
 */
package local.outlast.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void homePageTellsWhetherGameFilesAreStaged() throws Exception {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        String texts = Screen.texts(home);
        assertTrue(texts, texts.contains("Game files missing") && texts.contains("Choose settings"));
        // The log must hold exactly this one line, trailing newline included, read as UTF-8 from
        // the app's files folder.
        assertEquals("PASS SDL hardware audio initialized\n", new String(Files.readAllBytes(
                new File(home.getFilesDir(), "audio029-init.log").toPath()), StandardCharsets.UTF_8));
        for (String button : new String[]{"Browse Game Folder", "PLAY", "Settings", "Controls"}) Screen.find(home, button);

        Screen.stage(RuntimeEnvironment.getApplication());
        assertTrue(Screen.texts(Robolectric.setupActivity(MainActivity.class)).contains("Game files ready"));
    }

    @Test public void channelButtonOpensABrowserOrSaysThereIsNone() {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        Screen.click(home, "▶");
        // Robolectric records started activities instead of running them, so the intent is read
        // back here.
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https", view.getData().getScheme());

        // With activity checks on, a start that resolves to no activity throws instead of being
        // recorded, so the second click meets the no-browser case.
        shadowOf(home.getApplication()).checkActivities(true);
        Screen.click(home, "▶");
        assertEquals("No browser available", ShadowToast.getTextOfLatestToast());
    }
}
