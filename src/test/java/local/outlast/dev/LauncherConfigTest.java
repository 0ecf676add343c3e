/*
 * Tests LauncherConfig on plain files in a TemporaryFolder, where root writes the engine INI at
 * the path LauncherConfig reads. The tests cover how applyProfile edits sections, the pack and
 * unpack round trip, the fallback to choice 0 for unmatched values, and the IOException from
 * actual when [SystemSettings] is absent.
 */
package local.outlast.dev;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LauncherConfigTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private File root(String ini) throws Exception {
        File config = new File(folder.getRoot(), "GameFiles/OLGame/Config");
        config.mkdirs();
        Files.write(new File(config, "OLSystemSettings.ini").toPath(), ini.getBytes(StandardCharsets.UTF_8));
        return folder.getRoot();
    }

    @Test public void applyProfileReplacesAndAddsInEverySettingsSectionOnly() throws Exception {
        // The commented ResX line stays, because key returns null for lines starting with ";".
        // ResX=640 under Engine.Client stays, because only [SystemSettings] and bucket sections
        // are edited. In Bucket3 the added lines go before the blank line, because end marks the
        // last non-blank line, and CRLF stays the line break.
        File root = root("[SystemSettings]\r\nResX=1024\r\n; ResX=1\r\n[SystemSettingsBucket3]\r\nFoo=1\r\n\r\n"
                + "[Engine.Client]\r\nResX=640\r\n");
        LauncherConfig.applyProfile(root, LauncherConfig.unpack("ResX=800\nBloom=True"));
        assertEquals("[SystemSettings]\r\nResX=800\r\n; ResX=1\r\nBloom=True\r\n[SystemSettingsBucket3]\r\nFoo=1\r\n"
                + "ResX=800\r\nBloom=True\r\n\r\n[Engine.Client]\r\nResX=640\r\n",
                new String(Files.readAllBytes(new File(root, "GameFiles/OLGame/Config/OLSystemSettings.ini").toPath()),
                        StandardCharsets.UTF_8));
    }

    @Test public void packAndUnpackKeepKeysAndOrder() {
        Map<String, String> values = LauncherConfig.unpack("ResX=800\nMaxAnisotropy=4");
        assertEquals("ResX=800", values.get("resx"));
        assertEquals("ResX=800\nMaxAnisotropy=4", LauncherConfig.pack(values));
        assertEquals(values, LauncherConfig.unpack(LauncherConfig.pack(values)));
    }

    @Test public void unmatchedPresetsAndSizeFallBackToTheFirstChoice() throws Exception {
        // MaxAnisotropy=8 matches no textures preset, so textures fall back to 0.
        // DynamicShadows=True with 2048 matches shadows index 2, and no effects lines are present,
        // so effects give 0. ResX=1280 with ResY=600 matches no mode, so the mode is 0.
        Map<String, String> actual = LauncherConfig.actual(root(
                "[SystemSettings]\nResX=1280\nResY=600\nMaxAnisotropy=8\nDynamicShadows=True\nMaxShadowResolution=2048\n"));
        assertEquals(0, LauncherConfig.actualQuality(actual, "T"));
        assertEquals(2, LauncherConfig.actualQuality(actual, "S"));
        assertEquals(0, LauncherConfig.actualQuality(actual, "E"));
        assertEquals(0, LauncherConfig.actualMode(actual));
    }

    @Test(expected = java.io.IOException.class)
    public void actualNeedsTheSystemSettingsSection() throws Exception {
        // Only a bucket section is present, so found stays false and actual throws.
        LauncherConfig.actual(root("[SystemSettingsBucket1]\nResX=800\n"));
    }
}
