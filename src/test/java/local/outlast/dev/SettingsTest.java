/*
 * Tests the Settings page of MainActivity against a game root staged with Screen.INI. Loading the
 * page shows the current engine values and sets the spinners from them. Saving writes the INI and
 * changes the home status line. A missing INI shows an error with a Back button, and PLAY with no
 * saved profile opens Settings instead of starting.
 */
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test public void saveWritesTheIniAndTheHomeStatusLine() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        File ini = new File(Screen.stage(activity), "GameFiles/OLGame/Config/OLSystemSettings.ini");
        Screen.click(activity, "Settings");
        // Screen.INI holds 1280 x 720 and MaxAnisotropy=4, which give mode 3 and textures Medium,
        // index 1.
        assertTrue(Screen.texts(activity).contains("Current engine values: 1280 x 720  /  textures Medium"));
        assertEquals(3, Screen.spinner(activity, "Render resolution").getSelectedItemPosition());
        assertEquals(1, Screen.spinner(activity, "Textures").getSelectedItemPosition());

        Screen.spinner(activity, "Textures").setSelection(2);
        Screen.spinner(activity, "Shadows").setSelection(0);
        Screen.spinner(activity, "Effects").setSelection(2);
        Screen.spinner(activity, "Render resolution").setSelection(0);
        Screen.click(activity, "Show all advanced graphics settings (4)");
        // Depth of field choices are Preset, False and True as built by advancedChoices, so index
        // 2 writes DepthOfField=True.
        Screen.spinner(activity, "Depth of field").setSelection(2);
        Screen.click(activity, "Save settings");

        String saved = new String(Files.readAllBytes(ini.toPath()), StandardCharsets.UTF_8);
        // Keys already in the section are replaced in place, and DepthOfField, which was absent,
        // is added after the last line, UseVsync.
        assertTrue(saved, saved.startsWith("[SystemSettings]\nResX=800\nResY=600\nMaxAnisotropy=16\n"
                + "DynamicShadows=False\nMaxShadowResolution=512\nBloom=True\nMotionBlur=True\n"
                + "AmbientOcclusion=True\nUseVsync=True\nDepthOfField=True\n\n[SystemSettingsBucket1]\nResX=800\n"));
        // Unrelated bucket lines stay, and the Engine.Client section keeps its own MaxAnisotropy.
        assertTrue(saved, saved.contains("bUseFullscreen=True\n") && saved.endsWith("[Engine.Client]\nMaxAnisotropy=8\n"));
        assertEquals(2, Screen.spinner(activity, "Textures").getSelectedItemPosition());
        // The advanced list is opened again to check that the reloaded page shows the saved True.
        Screen.click(activity, "Show all advanced graphics settings (4)");
        assertEquals("True", Screen.spinner(activity, "Depth of field").getSelectedItem());

        Screen.click(activity, "Back to launcher");
        // The home status line shows the saved render size.
        assertTrue(Screen.texts(activity).contains("Vulkan / DXVK  |  800 x 600"));
    }

    @Test public void missingIniShowsTheErrorAndBack() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Without the INI, actual throws, and the page shows its message.
        new File(Screen.stage(activity), "GameFiles/OLGame/Config/OLSystemSettings.ini").delete();
        Screen.click(activity, "Settings");
        assertTrue(Screen.texts(activity).contains("Could not read game settings: "));
        Screen.click(activity, "Back");
        Screen.find(activity, "Game files ready");
    }

    @Test public void playWithoutProfileOpensSettings() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Screen.stage(activity);
        // The files are staged but no profile is saved, so PLAY opens Settings and shows the
        // toast.
        Screen.click(activity, "PLAY");
        Screen.find(activity, "Save settings");
        assertEquals("Choose your graphics settings and Save first", ShadowToast.getTextOfLatestToast());
    }
}
