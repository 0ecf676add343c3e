package local.outlast.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void homePageTellsWhetherGameFilesAreStaged() throws Exception {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        String texts = Screen.texts(home);
        assertTrue(texts, texts.contains("Game files missing") && texts.contains("Choose settings"));
        assertEquals("PASS SDL hardware audio initialized\n", new String(Files.readAllBytes(
                new File(home.getFilesDir(), "audio029-init.log").toPath()), StandardCharsets.UTF_8));
        for (String button : new String[]{"Browse Game Folder", "PLAY", "Settings", "Controls"}) Screen.find(home, button);

        Screen.stage(RuntimeEnvironment.getApplication());
        assertTrue(Screen.texts(Robolectric.setupActivity(MainActivity.class)).contains("Game files ready"));
    }
}
