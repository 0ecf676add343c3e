/*
 * Reads and writes the engine's graphics settings in its UE3 INI file,
 * <root>/GameFiles/OLGame/Config/OLSystemSettings.ini. Settings travel as insertion-ordered maps
 * from a lowercased key to the whole "Key=Value" line, so values.get("resx") is "ResX=800".
 */
package local.outlast.dev;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class LauncherConfig {
    /**
     * Render sizes as {width, height}, with MODE_NAMES beside them; index 0 is the fallback.
     */
    static final int[][] MODES = {{800, 600}, {960, 540}, {1024, 768}, {1280, 720}};
    static final String[] MODE_NAMES = {"800 x 600", "960 x 540", "1024 x 768", "1280 x 720"};
    static final String[] QUALITY = {"Low", "Medium", "High"};
    /**
     * Preset lines by kind (textures "T", shadows "S", effects "E") and then by quality index.
     */
    private static final String KINDS = "TSE";
    private static final String[][][] PRESETS = {
            {{"MaxAnisotropy=1"}, {"MaxAnisotropy=4"}, {"MaxAnisotropy=16"}},
            {{"DynamicShadows=False", "MaxShadowResolution=512"},
                    {"DynamicShadows=True", "MaxShadowResolution=1024"},
                    {"DynamicShadows=True", "MaxShadowResolution=2048"}},
            {{"Bloom=False", "MotionBlur=False", "AmbientOcclusion=False"},
                    {"Bloom=True", "MotionBlur=False", "AmbientOcclusion=False"},
                    {"Bloom=True", "MotionBlur=True", "AmbientOcclusion=True"}}};
    /**
     * Optional [SystemSettings] overrides as {IniKey, label, value...}; choice 0 is "Preset".
     */
    static final String[][] ADVANCED = {
            {"UseVsync", "Vertical sync", "False", "True"},
            {"DepthOfField", "Depth of field", "False", "True"},
            {"MaxMultiSamples", "Multisample anti-aliasing", "1", "2", "4"},
            {"DynamicLights", "Dynamic lights", "False", "True"}};

    private LauncherConfig() { }

    static int validMode(int index) { return index >= 0 && index < MODES.length ? index : 0; }
    static int validQuality(int index) { return index >= 0 && index < QUALITY.length ? index : 0; }

    private static File ini(File root) {
        return new File(root, "GameFiles/OLGame/Config/OLSystemSettings.ini");
    }
    /**
     * The lowercased key of a trimmed "Key=Value" line, or null for any other line.
     */
    private static String key(String line) {
        int eq = line.indexOf('=');
        return eq <= 0 || line.startsWith(";") ? null : line.substring(0, eq).trim().toLowerCase(Locale.ROOT);
    }
    private static void put(Map<String, String> values, String... lines) {
        for (String line : lines) values.put(key(line), line);
    }

    /**
     * The lines of the [SystemSettings] section; a missing file or section is an IOException.
     */
    static Map<String, String> actual(File root) throws IOException {
        Map<String, String> values = new LinkedHashMap<>();
        boolean inside = false, found = false;
        for (String line : Files.readAllLines(ini(root).toPath(), StandardCharsets.UTF_8)) {
            String t = line.trim();
            if (t.startsWith("[")) { inside = t.equalsIgnoreCase("[SystemSettings]"); found |= inside; }
            else if (inside && key(t) != null) values.put(key(t), t);
        }
        if (!found) throw new IOException("No [SystemSettings] section in " + ini(root));
        return values;
    }
    /**
     * The first quality whose preset lines all stand in actual, else 0.
     */
    static int actualQuality(Map<String, String> actual, String kind) {
        for (int q = 0; q < QUALITY.length; q++) {
            boolean all = true;
            for (String line : PRESETS[KINDS.indexOf(kind)][q]) all &= line.equalsIgnoreCase(actual.get(key(line)));
            if (all) return q;
        }
        return 0;
    }
    static int actualMode(Map<String, String> actual) {
        for (int m = 0; m < MODES.length; m++) {
            if (("ResX=" + MODES[m][0]).equalsIgnoreCase(actual.get("resx"))
                    && ("ResY=" + MODES[m][1]).equalsIgnoreCase(actual.get("resy"))) return m;
        }
        return 0;
    }
    static String summary(File root) throws IOException {
        Map<String, String> a = actual(root);
        return "Current engine values: " + value(a.get("resx")) + " x " + value(a.get("resy"))
                + "  /  textures " + QUALITY[actualQuality(a, "T")] + ", shadows "
                + QUALITY[actualQuality(a, "S")] + ", effects " + QUALITY[actualQuality(a, "E")];
    }
    private static String value(String line) {
        return line == null ? "?" : line.substring(line.indexOf('=') + 1).trim();
    }

    static String[] advancedChoices(String[] option) {
        String[] choices = new String[option.length - 1];
        choices[0] = "Preset";
        System.arraycopy(option, 2, choices, 1, option.length - 2);
        return choices;
    }
    static void applyAdvanced(Map<String, String> values, String[] option, int index) {
        if (index > 0) put(values, option[0] + "=" + advancedChoices(option)[index]);
    }
    /**
     * The current [SystemSettings] lines with the chosen presets and render size put in.
     */
    static Map<String, String> snapshot(File root, int t, int s, int e, int r) throws IOException {
        Map<String, String> values = actual(root);
        put(values, PRESETS[0][t]); put(values, PRESETS[1][s]); put(values, PRESETS[2][e]);
        put(values, "ResX=" + MODES[r][0], "ResY=" + MODES[r][1]);
        return values;
    }
    static String pack(Map<String, String> values) { return String.join("\n", values.values()); }
    static Map<String, String> unpack(String packed) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String line : packed.split("\n")) if (key(line) != null) put(values, line);
        return values;
    }

    /**
     * Writes the values into [SystemSettings] and every [SystemSettingsBucketN] section: a line
     * with the same key is replaced, a missing key is added after the section's last line, and
     * every other line stays.
     */
    static void applyProfile(File root, Map<String, String> values) throws IOException {
        File file = ini(root);
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        List<String> out = new ArrayList<>();
        // The values still to be written in the current section, or null outside those sections;
        // end is the place after the section's last non-blank line.
        Map<String, String> pending = null;
        int end = 0;
        for (String line : text.split("\r?\n", -1)) {
            String t = line.trim();
            if (t.startsWith("[")) {
                if (pending != null) out.addAll(end, pending.values());
                pending = t.matches("(?i)\\[SystemSettings(Bucket\\d+)?]") ? new LinkedHashMap<>(values) : null;
            } else if (pending != null && key(t) != null && pending.containsKey(key(t))) {
                line = pending.remove(key(t));
            }
            out.add(line);
            if (!t.isEmpty()) end = out.size();
        }
        if (pending != null) out.addAll(end, pending.values());
        Files.write(file.toPath(), String.join(text.contains("\r\n") ? "\r\n" : "\n", out)
                .getBytes(StandardCharsets.UTF_8));
    }
}
