package local.outlast.dev;

import static org.junit.Assert.assertTrue;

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
        for (String button : new String[]{"Browse Game Folder", "PLAY", "Settings", "Controls"}) Screen.find(home, button);

        Screen.stage(RuntimeEnvironment.getApplication());
        assertTrue(Screen.texts(Robolectric.setupActivity(MainActivity.class)).contains("Game files ready"));
    }
}
