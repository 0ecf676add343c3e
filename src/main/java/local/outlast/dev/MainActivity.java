/*
 * Drives an Android launcher and runtime host for a native game engine. It imports a prepared game
 * folder through the storage access framework, checks the copied executable's hash, and stores
 * per-folder graphics profiles in shared preferences. Play applies the saved profile, sizes a
 * SurfaceView and starts the blocking native run on a worker thread once the surface first
 * changes. While the engine runs, on-screen HUD buttons, look drags, taps and hardware keys are
 * turned into native calls. The wanted and sent control arrays, the release-retry flags and the
 * started and ended flags are shared by all of these paths.
 */
package local.outlast.dev;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * One activity swaps whole content views between the home, settings, controls-editor and game
 * pages. It also receives surface callbacks for the game view, but they do nothing until
 * playRequested is set.
 */
public final class MainActivity extends Activity implements SurfaceHolder.Callback {
    /**
     * Request code that ties the folder-picker result in onActivityResult back to chooseFolder.
     */
    private static final int PICK_GAME = 405;
    /**
     * MIME type that the documents provider reports for folders; Doc.directory compares against
     * it.
     */
    private static final String DIR = DocumentsContract.Document.MIME_TYPE_DIR;
    /**
     * Lowercase hex SHA-256 that the imported executable must match, compared with fileHash's
     * output.
     */
    private static final String IMAGE_SHA =
            "c021da636fdb8c01cd6ead371705b30e3403ebe576bb132077dfc14ab5e1adda";
    static {
        // The three native libraries load in this order when the class initializes, so a missing
        // library fails before onCreate runs.
        System.loadLibrary("steam_api");
        System.loadLibrary("outlast");
        System.loadLibrary("outlast_dev");
    }
    /**
     * Blocks until the engine exits and returns its result code, so it is only called from the
     * worker thread started in surfaceChanged.
     */
    private static native int nativeRun(String root, String diagnosticLog);
    private static native void nativeSetSurface(Surface surface, int width, int height);
    private static native boolean nativeConfigureResolution(int width, int height);
    /**
     * Returns width in the high 32 bits and height in the low 32 bits; touch unpacks it that way.
     */
    private static native long nativeActualRenderSize();
    private static native long nativeFrames();
    /**
     * Returns whether the engine accepted the event; tap and release handling retry or skip based
     * on this result.
     */
    private static native boolean nativeTouch(int action, int x, int y, int currentTime);
    /**
     * Sends one virtual-key and scan-code pair with its pressed state; a false result makes
     * sync schedule a retry.
     */
    private static native boolean nativeControl024(
            int keyCode, int scanCode, boolean pressed, int currentTime);
    /**
     * Used only by dispatchKeyEvent for hardware keys; a false result lets the key fall through to
     * default handling.
     */
    private static native boolean nativeMenuKey(int keyCode, int scanCode, boolean journal,
                                                boolean release, boolean repeat, int currentTime);
    private static native void nativeCapture();
    private static native boolean nativeAudio029Init();
    /**
     * Default render size, replaced in startGame with the chosen mode before the surface is laid
     * out.
     */
    private int renderW = 800, renderH = 600;
    private boolean fillScreen = false;
    /**
     * Main-looper handler that runs the delayed tap release and the input retry.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Surface coordinates of the last tap press, reused by releaseTouch so the release lands where
     * the press did.
     */
    private int lastX, lastY;
    /**
     * Count of queued zoom steps not yet delivered, each capped at 16 by setControl.
     */
    private int zoomUp, zoomDown;
    /**
     * Look-drag state: the down point, the previous sample, and the fractional remainders of
     * scaled movement carried into the next event.
     */
    private float downX, downY, previousX, previousY, carryX, carryY;
    /**
     * Pointer id of the finger that controls look and tap on the game surface, or -1 when none is
     * tracked.
     */
    private int finger = -1;
    private boolean dragging, playRequested;
    /**
     * started is set once the engine thread is launched and ended once nativeRun returns;
     * importing blocks Play and the picker during a copy; releasePending marks a tap whose release
     * the engine has not yet accepted.
     */
    private boolean started, ended, importing, releasePending;
    private Spinner textures, shadows, effects, resolution, presentation;
    /**
     * Advanced-option spinners keyed by the lowercased option name, rebuilt on each settings page
     * and read back when saving.
     */
    private final Map<String, Spinner> advancedControls = new LinkedHashMap<>();
    /**
     * HUD control names indexed by HUD id; HUD_ICONS, HX and HY are parallel arrays of the same
     * length.
     */
    private static final String[] HUD_NAMES = {
            "MOVE", "RUN", "CROUCH", "CAMERA", "USE", "JUMP", "NIGHT", "BATTERY",
            "PAUSE", "ZOOM IN", "ZOOM OUT", "LEAN LEFT", "LEAN RIGHT", "DOCUMENTS / NOTES"};
    /**
     * Asset base names under hud039/; id 0 has an empty entry and hudIcon returns null for it, so
     * the move pad draws arrows instead.
     */
    private static final String[] HUD_ICONS = {
            "", "run", "crouch", "camera", "interact", "jump", "nightvision", "battery",
            "pause", "zoom_in", "zoom_out", "LeanLeft", "LeanRight", "TAB"};
    /**
     * Key codes sent to the engine, with SCAN_CODES as the parallel scan codes. Entries 0 to 3 belong
     * to the move pad, and entry id+3 belongs to HUD id, so 14 HUD ids plus 3 fill all 17 slots.
     */
    private static final int[] VIRTUAL_KEYS = {87,65,83,68,160,162,2,1,32,70,82,27,256,257,81,69,9};
    private static final int[] SCAN_CODES = {17,30,31,32,42,29,0,0,57,33,19,1,0,0,16,18,15};
    /**
     * Default normalized centers of each HUD control, as fractions of the parent's width (HX) and
     * height (HY).
     */
    private static final float[] HX = {0.15f,0.88f,0.88f,0.91f,0.75f,0.75f,0.91f,0.62f,0.5f,0.74f,0.74f,0.34f,0.48f,0.34f};
    private static final float[] HY = {0.73f,0.73f,0.91f,0.25f,0.48f,0.88f,0.45f,0.91f,0.12f,0.2f,0.33f,0.72f,0.72f,0.12f};
    /**
     * Lazily filled cache of cropped icons, so each asset is decoded only once per activity.
     */
    private final Bitmap[] icons = new Bitmap[HUD_ICONS.length];
    /**
     * wanted holds the state each key should have and sent the state the engine last
     * accepted; sync sends only the entries that differ.
     */
    private final boolean[] wanted = new boolean[VIRTUAL_KEYS.length];
    private final boolean[] sent = new boolean[VIRTUAL_KEYS.length];
    /**
     * True while one retry is already posted, so repeated failures do not stack up duplicate
     * callbacks.
     */
    private boolean retryPosted;
    private final Runnable retryInput = new Runnable() { public void run() {
        retryPosted = false; sync();
    }};
    /**
     * Controls-editor widgets, assigned only while the controls page is built, plus the HUD views
     * that page created.
     */
    private Hud[] editorControls; private TextView controlName; private SeekBar sizeBar, opacityBar; private CheckBox showBox;
    /**
     * selecting mutes the editor listeners while select moves the widgets to the selected
     * control's values.
     */
    private boolean selecting; private int selected = 0;
    /**
     * Sets up audio before any page is shown, keeps the screen on, hides the system bars, and
     * opens on the home page.
     */
    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        initializeAudio();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        homePage();
    }

    /**
     * Builds a plain text label with a size in sp and an ARGB color.
     */
    private TextView line(String s, int sp, int color) {
        TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color); return t;
    }
    /**
     * Converts dp to pixels with the display density, rounding; for example, 8 dp at density 2.75
     * gives 22 px.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    /**
     * Adds a labeled half-width spinner row to root and returns the spinner so the caller can read
     * its position later.
     */
    private Spinner choice(LinearLayout root, String name, String[] values, int selected) {
        LinearLayout r = new LinearLayout(this); r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(0, dp(1), 0, dp(1)); r.addView(line(name, 13, 0xffe0e7dd),
                new LinearLayout.LayoutParams(0, dp(40), 1));
        Spinner s = new Spinner(this, Spinner.MODE_DROPDOWN);
        ArrayAdapter<String> a = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, values);
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); s.setAdapter(a);
        // Clamps the stored index to the adapter's range, so a stale or negative saved value still
        // selects an item.
        s.setBackgroundColor(0xffb6c4af); s.setSelection(Math.max(0, Math.min(selected, values.length - 1)));
        r.addView(s, new LinearLayout.LayoutParams(0, dp(40), 1)); root.addView(r); return s;
    }
    /**
     * Prefixes every profile key with the game root's absolute path plus a slash, so each imported
     * folder keeps its own settings.
     */
    private String profileKey() { return gameRoot().getAbsolutePath() + "/"; }
    private SharedPreferences profile() {
        return getSharedPreferences("launcher023", MODE_PRIVATE);
    }
    /**
     * Reads from the launcher023 store first and falls back to the same key in launcher022, then
     * to fallback, so older saved choices are still used.
     */
    private int choiceValue(String name, int fallback) {
        return profile().getInt(profileKey() + name,
                getSharedPreferences("launcher022", MODE_PRIVATE).getInt(
                        profileKey() + name, fallback));
    }
    /**
     * Returns the packed engine profile last saved for this game root, or null if Save was never
     * pressed for it.
     */
    private String savedMap() {
        return profile().getString(profileKey() + "profile", null);
    }
    /**
     * Applies the saved profile and starts the game surface. It refuses while an import or launch
     * is running, or when the root is not valid.
     */
    private void startGame() {
        if (importing || playRequested || !validRoot(gameRoot())) return;
        try {
            // Converts the stored resolution index into a valid mode index and takes its width and
            // height from LauncherConfig.MODES.
            int idx = LauncherConfig.validMode(choiceValue("resolution", 0));
            int[] mode = LauncherConfig.MODES[idx];
            renderW = mode[0]; renderH = mode[1];
            // Presentation index 1 means stretch to the display; anything else keeps the aspect
            // ratio in launchSurface's measure step.
            fillScreen = choiceValue("presentation", 0) == 1;
            String packed = savedMap();
            // With no saved profile, the user is sent to settings instead of starting with unknown
            // engine values.
            if (packed == null) {
                settingsPage();
                Toast.makeText(this, "Choose your graphics settings and Save first",
                        Toast.LENGTH_LONG).show();
                return;
            }
            Map<String, String> values = LauncherConfig.unpack(packed);
            // Checks that the packed profile was saved for the resolution now selected, so the
            // engine files and the native renderer agree on size.
            if (!values.get("resx").equals("ResX=" + renderW)
                    || !values.get("resy").equals("ResY=" + renderH)) {
                throw new IOException("Profile resolution mismatch");
            }
            // Writes the profile into the game files before the native renderer is told the size;
            // any failure is shown in the dialog below.
            LauncherConfig.applyProfile(gameRoot(), values);
            if (!nativeConfigureResolution(renderW, renderH))
                throw new IOException("Native renderer rejected resolution");
            Log.i("Outlast022", "Applied saved engine config: " + renderW +
                    "x" + renderH + "; fill=" + fillScreen);
            // Only reached after the profile and the resolution were both accepted.
            launchSurface();
        } catch (Exception e) {
            new AlertDialog.Builder(this).setTitle("Settings not applied")
                    .setMessage(e.toString()).setPositiveButton("OK", null).show();
        }
    }

    /**
     * Builds the game page: a centered SurfaceView with the HUD on top. Setting playRequested here
     * blocks the picker, settings save and the controls editor from then on.
     */
    private void launchSurface() {
        if (importing || playRequested || !validRoot(gameRoot())) return;
        playRequested = true;
        final SurfaceView v = new SurfaceView(this);
        // Sizes the surface on each measure pass. In fit mode, a 2400x1080 area at 800x600 gives
        // width min(2400, 1080*800/600=1440)=1440 and height 1440*600/800=1080.
        FrameLayout root = new FrameLayout(this) {
            protected void onMeasure(int w, int h) {
                int bw = MeasureSpec.getSize(w), bh = MeasureSpec.getSize(h);
                int tw = bw, th = bh;
                if (!fillScreen) {
                    // The long cast keeps the product from overflowing int before the division.
                    tw = Math.min(bw, (int) ((long) bh * renderW / renderH));
                    th = (int) ((long) tw * renderH / renderW);
                }
                FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) v.getLayoutParams();
                // Changes the layout params only when the size differs, so repeated measure passes
                // do not keep rewriting them.
                if (p.width != tw || p.height != th) { p.width = tw; p.height = th; }
                super.onMeasure(w, h);
            }
        };
        root.setBackgroundColor(Color.BLACK);
        root.addView(v, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));
        // Splitting lets the look finger on the surface and fingers on HUD buttons be handled at
        // the same time.
        root.setMotionEventSplittingEnabled(true);
        // The HUD is added after the surface view, so its buttons sit above the surface and get
        // touches first.
        attachHud(root, false);
        setContentView(root);
        v.setOnTouchListener((source, event) -> touch(v, event));
        // Registering the callback makes surfaceChanged hand over the surface and start the
        // engine.
        v.getHolder().addCallback(this);
    }

    /**
     * Input goes to the engine only after it started, before it ended, and while the window has
     * focus.
     */
    private boolean inputReady() {
        return started && !ended && hasWindowFocus();
    }
    /**
     * Releases every held HUD key and ends any look gesture; called on focus loss, pause, destroy
     * and engine exit.
     */
    private void lift() { releaseControls(); liftLook(); }
    /**
     * Clears the tracked finger and any drag remainder, and sends a pending tap release at once
     * instead of waiting for the timer.
     */
    private void liftLook() {
        finger = -1; dragging = false; carryX = carryY = 0f;
        if (releasePending) {
            handler.removeCallbacks(releaseTouch); releaseTouch.run();
        }
    }
    /**
     * Delivers the release half of a tap at lastX/lastY with action code 2. If the engine ended,
     * it just clears the flag.
     */
    private final Runnable releaseTouch = new Runnable() { public void run() {
        if (!releasePending) return;
        if (ended) { releasePending = false; return; }
        // Retry until the native side accepts the release.
        releasePending = !nativeTouch(2, lastX, lastY, now());
        // Retries every 32 ms until nativeTouch reports success.
        if (releasePending) handler.postDelayed(this, 32);
    }};

    /**
     * Losing focus releases all controls so no key stays held; regaining it hides the system bars
     * again.
     */
    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (!focused) lift();
        else getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Handles one-finger look and tap on the surface. Movement past the slop is sent as relative
     * deltas, and a short touch becomes a press at mapped surface coordinates.
     */
    private boolean touch(View v, MotionEvent event) {
        if (!inputReady()) return false;
        int a = event.getActionMasked();
        int pi = event.getActionIndex();
        // Cancel ends the gesture without sending a tap.
        if (a == MotionEvent.ACTION_CANCEL) { liftLook(); return true; }
        if (a == MotionEvent.ACTION_DOWN) {
            // A new touch is ignored until the previous tap's release is delivered, so presses do
            // not overlap.
            if (releasePending) return true;
            finger = event.getPointerId(pi); downX = previousX = event.getX(pi);
            downY = previousY = event.getY(pi); dragging = false; carryX = carryY = 0; return true;
        }
        // With no tracked finger (for example after a cancel), later events of the gesture are
        // consumed and ignored.
        if (finger < 0) return true;
        // Extra fingers never take over look control; only the first finger is tracked.
        if (a == MotionEvent.ACTION_POINTER_DOWN) return true;
        // Lifting some other finger does not end the tracked gesture.
        if (a == MotionEvent.ACTION_POINTER_UP && event.getPointerId(pi) != finger) return true;
        // If the tracked pointer is gone from the event, the gesture is dropped without a tap.
        int idx = event.findPointerIndex(finger); if (idx < 0) { liftLook(); return true; }
        float x = event.getX(idx), y = event.getY(idx);
        // Moving more than 8 dp from the down point turns the touch into a drag, and it can no
        // longer become a tap.
        if (!dragging && Math.hypot(x - downX, y - downY) > dp(8)) dragging = true;
        if (dragging && (a == MotionEvent.ACTION_MOVE || a == MotionEvent.ACTION_UP
                || a == MotionEvent.ACTION_POINTER_UP)) {
            // Scales pixel movement to an 800x600 space. For example, 18 px across a 1440 px wide
            // view gives 18*800/1440 = 10 units.
            carryX += (x-previousX) * 800f / Math.max(1, v.getWidth());
            carryY += (y-previousY) * 600f / Math.max(1, v.getHeight());
            // Only the integer part is sent; the fraction stays in carryX/carryY. For example,
            // 1.66 sends 1 and keeps 0.66 for the next event.
            int rx = (int) carryX, ry = (int) carryY;
            carryX -= rx; carryY -= ry;
            if (rx != 0 || ry != 0) nativeTouch(3, rx, ry, now());
        }
        previousX = x; previousY = y;
        // Lifting the tracked finger ends the gesture, and it becomes a tap if it never dragged.
        if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_POINTER_UP) {
            finger = -1;
            if (!dragging && !releasePending) {
                long packed = nativeActualRenderSize();
                // Unpacks the native render size; a non-positive half falls back to the configured
                // renderW and renderH.
                int surfW = (int) (packed >>> 32), surfH = (int) packed;
                if (surfW <= 0 || surfH <= 0) { surfW = renderW; surfH = renderH; }
                // Maps view pixels to surface pixels and clamps to the last pixel. For example,
                // x=720 on a 1440 px view with surface width 800 gives 400.
                lastX = Math.max(0, Math.min(surfW - 1,
                        (int) (x * surfW / Math.max(1, v.getWidth()))));
                lastY = Math.max(0, Math.min(surfH - 1,
                        (int) (y * surfH / Math.max(1, v.getHeight()))));
                // The release is only scheduled after the press reached the engine.
                if (nativeTouch(0, lastX, lastY, now())) {
                    // The release follows 90 ms later through releaseTouch, which keeps retrying
                    // until it is accepted.
                    releasePending = true;
                    handler.postDelayed(releaseTouch, 90);
                }
            }
            // Reset on every lift so the next gesture starts with no leftover fraction.
            dragging = false; carryX = carryY = 0;
        }
        return true;
    }

    private static final String DOC_ID = DocumentsContract.Document.COLUMN_DOCUMENT_ID;
    private static final String DOC_NAME = DocumentsContract.Document.COLUMN_DISPLAY_NAME;
    private static final String DOC_MIME = DocumentsContract.Document.COLUMN_MIME_TYPE;
    /**
     * One row from the documents provider: id, display name and MIME type.
     */
    private static final class Doc {
        final String id, name, mime;
        Doc(String id, String name, String mime) { this.id = id; this.name = name; this.mime = mime; }
        boolean directory() { return DIR.equals(mime); }
    }

    /**
     * Lists the direct children of a document through the tree URI; the columns are read in the
     * order they are projected.
     */
    private List<Doc> children(Uri tree, String documentId) throws IOException {
        ArrayList<Doc> out = new ArrayList<>();
        Uri childUri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, documentId);
        try (Cursor c = getContentResolver().query(childUri,
                new String[]{DOC_ID, DOC_NAME, DOC_MIME}, null, null, null)) {
            // A null cursor means the provider could not list the folder, and the import stops.
            if (c == null) throw new IOException("Cannot read selected folder");
            while (c.moveToNext()) out.add(new Doc(c.getString(0), c.getString(1), c.getString(2)));
        }
        return out;
    }

    /**
     * Returns the first child with this exact name and the same file-or-folder kind, otherwise
     * throws with guidance about picking the right folder.
     */
    private Doc findDoc(Uri tree, String parent, String name, boolean directory) throws IOException {
        for (Doc d : children(tree, parent)) {
            if (name.equals(d.name) && directory == d.directory()) return d;
        }
        throw new IOException("Missing " + name + ". Select the prepared folder, not the raw PC installation.");
    }

    /**
     * Copies a document or a whole folder tree to local storage, going at most 40 levels deep.
     * Because the destination must not exist, two children with the same name in one folder make
     * the import fail.
     */
    private void copyDoc(Uri tree, Doc source, File destination, int depth) throws IOException {
        // Android provider names are untrusted; never let one traverse outside the import root.
        if (depth > 40 || source.name == null || source.name.isEmpty() || source.name.equals(".") ||
                source.name.equals("..") || source.name.contains("/") || source.name.contains("\\") ||
                destination.exists()) throw new IOException("Unsafe or duplicate document: " + source.name);
        // Folders are created and then filled with one recursive call per child.
        if (source.directory()) {
            // mkdir fails if the parent is missing, so folders are always created before their
            // contents.
            if (!destination.mkdir()) throw new IOException("Cannot create " + destination);
            for (Doc child : children(tree, source.id))
                copyDoc(tree, child, new File(destination, child.name), depth + 1);
        } else {
            // Files stream through a 256 KiB buffer; both streams close even if the copy throws.
            Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(tree, source.id);
            try (InputStream in = getContentResolver().openInputStream(documentUri);
                 FileOutputStream out = new FileOutputStream(destination)) {
                // openInputStream can return null, which is turned into an error for this file.
                if (in == null) throw new IOException("Cannot open " + source.name);
                byte[] b = new byte[256 * 1024]; int n;
                while ((n = in.read(b)) != -1) if (n > 0) out.write(b, 0, n);
            }
        }
    }

    /**
     * Reads the whole file through SHA-256 and returns the digest as 64 lowercase hex characters,
     * the same form as IMAGE_SHA.
     */
    private String fileHash(File f) throws Exception {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(f)) {
            byte[] b = new byte[256 * 1024]; int n;
            while ((n = in.read(b)) != -1) if (n > 0) d.update(b, 0, n);
        }
        StringBuilder sb = new StringBuilder();
        // The mask keeps each byte's value between 0 and 255, so negative bytes still format as
        // two hex digits.
        for (byte x : d.digest()) sb.append(String.format(Locale.US, "%02x", x & 0xff));
        return sb.toString();
    }

    /**
     * Handles the folder picker result by importing on a background thread behind a modal progress
     * dialog. Any other request, a cancel, or an import already running is ignored.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != PICK_GAME || result != RESULT_OK || data == null || data.getData() == null
                || importing) return;
        Uri tree = data.getData();
        // Set on the UI thread before the worker starts, so Play and the picker stay blocked until
        // the callback clears it.
        importing = true;
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage("Importing game files. Keep Outlast open.");
        progress.setCancelable(false); progress.show();
        new Thread(() -> {
            // Each import goes into a new random folder, so a failed import never overwrites a
            // folder already in use.
            File destination = new File(getFilesDir(), "import-" + UUID.randomUUID());
            try {
                String rootId = DocumentsContract.getTreeDocumentId(tree);
                // Checks the whole expected layout before copying anything, so a wrong folder
                // fails quickly.
                Doc exe = findDoc(tree, rootId, "OLGame.bin", false);
                Doc gameFiles = findDoc(tree, rootId, "GameFiles", true);
                findDoc(tree, gameFiles.id, "OLGame", true);
                findDoc(tree, gameFiles.id, "Engine", true);
                if (!destination.mkdir()) throw new IOException("Cannot create import folder");
                copyDoc(tree, exe, new File(destination, "OLGame.bin"), 0);
                // The executable is hashed before the much larger GameFiles tree is copied, so an
                // incompatible executable stops the import early.
                if (!IMAGE_SHA.equals(fileHash(new File(destination, "OLGame.bin"))))
                    throw new IOException("Mapped executable is incompatible with this engine");
                copyDoc(tree, gameFiles, new File(destination, "GameFiles"), 0);
                // Creates the working folders under GameFiles if the copied tree lacks them.
                for (String relative : new String[]{"Binaries/Win32", "OutlastTemp", "OutlastUser"}) {
                    File dir = new File(destination, "GameFiles/" + relative);
                    if (!dir.isDirectory() && !dir.mkdirs())
                        throw new IOException("Cannot create " + relative);
                }
                // Checks the copy with the same test gameRoot uses, so a saved root is always one
                // gameRoot will accept.
                if (!validRoot(destination)) throw new IOException("Incomplete import");
                // commit writes synchronously, so homePage on the UI thread reads the new root.
                getSharedPreferences("launcher346", MODE_PRIVATE).edit()
                        .putString("gameRoot", destination.getAbsolutePath()).commit();
                // The flag is cleared even if the activity is closing; the dialog and page are
                // only touched while it is alive.
                runOnUiThread(() -> {
                    importing = false;
                    if (isFinishing() || isDestroyed()) return;
                    progress.dismiss(); homePage(); Toast.makeText(this,
                            "Game folder imported", Toast.LENGTH_LONG).show();
                });
            } catch (Exception e) {
                // Removes the partial copy before reporting the error.
                deleteImport(destination);
                runOnUiThread(() -> {
                    importing = false;
                    if (isFinishing() || isDestroyed()) return;
                    progress.dismiss();
                    new AlertDialog.Builder(this).setTitle("Import failed")
                            .setMessage(e.toString()).setPositiveButton("OK", null).show();
                });
            }
        }, "OutlastImport").start();
    }

    /**
     * Deletes a file or folder tree depth first, since a folder can only be removed once it is
     * empty; delete failures are ignored.
     */
    private void deleteImport(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteImport(child);
        file.delete();
    }

    /**
     * Returns the cropped icon for a HUD id, or null for the move pad or when the asset cannot be
     * loaded, in which case the button draws its name as text.
     */
    private Bitmap hudIcon(int id) {
        if (id == 0) return null;
        if (icons[id] != null) return icons[id];
        try (InputStream in = getAssets().open("hud039/" + HUD_ICONS[id] + ".png")) {
            // Decode at quarter resolution, then crop to the opaque bounds.
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 4 decodes a quarter of the width and height, so a 512 px asset
            // becomes 128 px.
            options.inSampleSize = 4;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap original = BitmapFactory.decodeStream(in, null, options);
            if (original == null) throw new IOException("Invalid icon " + HUD_ICONS[id]);
            int width = original.getWidth(), height = original.getHeight();
            int[] pixels = new int[width * height];
            original.getPixels(pixels, 0, width, 0, 0, width, height);
            // Bounds start inverted so the first opaque pixel sets them; right and bottom are
            // exclusive.
            int left = width, top = height, right = 0, bottom = 0;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Pixels with alpha 24 or lower count as transparent when finding the crop
                    // bounds.
                    if (pixels[y * width + x] >>> 24 > 24) {
                        if (x < left) left = x;
                        if (x >= right) right = x + 1;
                        if (y < top) top = y;
                        if (y >= bottom) bottom = y + 1;
                    }
                }
            }
            // A fully transparent image has no bounds and is kept uncropped.
            Bitmap bitmap = right > left && bottom > top
                    ? Bitmap.createBitmap(original, left, top, right - left, bottom - top)
                    : original;
            return icons[id] = bitmap;
        } catch (IOException e) {
            Log.e("Outlast039", "HUD icon unavailable", e); return null;
        }
    }

    /**
     * HUD layout store; each setting is keyed as "id/name" through hudKey.
     */
    private SharedPreferences hudPrefs() {
        return getSharedPreferences("outlast024_controls", MODE_PRIVATE);
    }
    private String hudKey(int id, String value) { return id + "/" + value; }
    private float hudFloat(int id, String value, float fallback) {
        return hudPrefs().getFloat(hudKey(id, value), fallback);
    }
    /**
     * Controls are shown unless they were hidden in the editor.
     */
    private boolean hudEnabled(int id) { return hudPrefs().getBoolean(hudKey(id, "enabled"), true); }
    private float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
    /**
     * Sends each key whose wanted state differs from the last accepted state, then drains queued
     * zoom steps. If the engine is not running, it only forgets what was sent.
     */
    private void sync() {
        // Clearing sent makes any key still wanted be sent again after a restart instead of
        // being treated as already delivered.
        if (ended || !started) { Arrays.fill(sent, false); return; }
        boolean failed = false;
        // sent changes only on success, so failed keys stay different and are sent again on the
        // next sync.
        for (int i = 0; i < VIRTUAL_KEYS.length; i++) {
            if (wanted[i] != sent[i]) {
                if (nativeControl024(VIRTUAL_KEYS[i], SCAN_CODES[i], wanted[i], now())) sent[i] = wanted[i];
                else failed = true;
            }
        }
        // Zoom steps are queued single presses, sent only while input is ready.
        if (inputReady()) {
            // Zoom uses the key codes in VIRTUAL_KEYS[12] and VIRTUAL_KEYS[13] as single presses; a
            // failure leaves the remaining count for the retry.
            while (zoomUp > 0) {
                if (!nativeControl024(256, 0, true, now())) { failed = true; break; }
                zoomUp--;
            }
            while (zoomDown > 0) {
                if (!nativeControl024(257, 0, true, now())) { failed = true; break; }
                zoomDown--;
            }
        }
        // Posts one retry 32 ms later; retryInput clears the flag and syncs again.
        if (failed && !retryPosted) {
            retryPosted = true; handler.postDelayed(retryInput, 32);
        }
    }
    /**
     * Drops queued zooms and releases every key, sending the releases right away.
     */
    private void releaseControls() {
        zoomDown = 0;
        zoomUp = 0;
        Arrays.fill(wanted, false); sync();
    }
    /**
     * Turns a HUD press into key state: zoom ids queue steps, crouch toggles, and other ids follow
     * the finger. Id n uses wanted[n+3].
     */
    private void setControl(int id, boolean down) {
        if (id == 9 || id == 10) { // zoom buttons queue one step per press
            if (down) {
                if (id == 9) zoomUp = Math.min(16, zoomUp + 1);
                else zoomDown = Math.min(16, zoomDown + 1);
                sync();
            }
            return;
        }
        // Crouch is id 2 and uses slot 5; each press flips it, and lifting does nothing.
        if (id == 2) { // crouch toggles on press
            if (down) { wanted[id + 3] = !wanted[id + 3]; sync(); }
            return;
        }
        // For example, pause is id 8 and uses slot 11, which is held while the finger is down.
        wanted[id + 3] = down; sync();
    }
    /**
     * Maps stick position to the four move keys with a 0.25 dead zone. For example, (0.5, -0.1)
     * holds only slot 3.
     */
    private void move(float nx, float ny) {
        wanted[0] = ny < -0.25f; wanted[1] = nx < -0.25f;
        wanted[2] = ny > 0.25f; wanted[3] = nx > 0.25f; sync();
    }

    /**
     * Creates one HUD view per id inside root, either for play or for the editor, and keeps them
     * positioned as the parent's size changes.
     */
    private Hud[] attachHud(FrameLayout root, boolean editor) {
        Hud[] controls = new Hud[HUD_NAMES.length];
        for (int i = 0; i < controls.length; i++) {
            controls[i] = new Hud(i, editor);
            root.addView(controls[i], new FrameLayout.LayoutParams(1, 1, Gravity.TOP | Gravity.LEFT));
        }
        // Lets several HUD buttons be held at once, each with its own finger.
        root.setMotionEventSplittingEnabled(true);
        // Every parent layout change moves the controls, because their positions are fractions of
        // the parent size.
        root.addOnLayoutChangeListener((view,l,t,r,b,ol,ot,or,ob) -> {
            for (Hud control : controls) control.place();
        });
        // The first place runs after layout, since place does nothing while the parent still has
        // zero size.
        root.post(() -> { for (Hud control : controls) control.place(); });
        return controls;
    }

    /**
     * One circular HUD button or the move pad (id 0). Its position and size are fractions of the
     * parent; pointer holds the finger that owns it.
     */
    private class Hud extends View {
        final int id; final boolean edit; float px, py, size, opacity; boolean enabled, pressed;
        float dx, dy, ax, ay; int pointer = -1;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final RectF imageRect = new RectF();
        final Bitmap icon;
        /**
         * Loads the saved placement or the defaults. A hidden control is GONE during play but
         * still shown in the editor so it can be enabled again.
         */
        Hud(int id, boolean edit) {
            super(MainActivity.this); this.id = id; this.edit = edit; icon = hudIcon(id);
            px = hudFloat(id, "x", HX[id]); py = hudFloat(id, "y", HY[id]);
            // Default size is 0.40 for the move pad, 0.12 for ids 9 and up, and 0.19 for the rest,
            // as a fraction of the parent's shorter side.
            size = hudFloat(id, "size", id == 0 ? 0.40f : (id >= 9 ? 0.12f : 0.19f));
            opacity = hudFloat(id, "alpha", 0.66f); enabled = hudEnabled(id);
            setContentDescription(HUD_NAMES[id]);
            setVisibility(edit || enabled ? VISIBLE : GONE);
        }
        /**
         * Turns the fractions into a square of side d centered at (px, py) and kept inside the
         * parent.
         */
        void place() {
            if (!(getParent() instanceof FrameLayout)) return;
            FrameLayout parent = (FrameLayout) getParent();
            int w = parent.getWidth(), h = parent.getHeight();
            // Returns early before layout; the posted call and the layout listener run it again
            // later.
            if (w <= 0 || h <= 0) return;
            // For example, on a 2400x1080 parent with size 0.19, d = 1080*0.19 = 205 px, at least
            // dp(32) and at most 1080.
            int d = Math.min(Math.max(dp(32), (int) (Math.min(w, h) * size)), Math.min(w, h));
            FrameLayout.LayoutParams parameters = (FrameLayout.LayoutParams) getLayoutParams();
            // For example, px 0.88 gives 2112 - 102.5 = 2009 after clamping to the range 0 to
            // 2195.
            int left = (int) clamp(px * w - d / 2f, 0, w - d);
            int top = (int) clamp(py * h - d / 2f, 0, h - d);
            // Calls setLayoutParams only on a change, so unchanged placements do not trigger
            // another layout pass.
            if (parameters.width != d || parameters.height != d ||
                    parameters.leftMargin != left || parameters.topMargin != top) {
                parameters.width = d; parameters.height = d;
                parameters.leftMargin = left; parameters.topMargin = top;
                setLayoutParams(parameters);
            }
            invalidate();
        }
        /**
         * Writes all five values with apply, so saving on every drag step does not block the UI
         * thread.
         */
        void save() {
            hudPrefs().edit().putFloat(hudKey(id, "x"), px).putFloat(hudKey(id, "y"), py)
                    .putFloat(hudKey(id, "size"), size).putFloat(hudKey(id, "alpha"), opacity)
                    .putBoolean(hudKey(id, "enabled"), enabled).apply();
        }
        @Override protected void onDraw(Canvas c) {
            super.onDraw(c); float w = getWidth(), h = getHeight(); float r = Math.min(w,h) / 2f - 2;
            // For example, opacity 0.66 gives alpha 168, or 58 for a hidden control shown in the
            // editor.
            int alpha = (int) (255 * opacity * (enabled ? 1 : 0.35f)); float cx = w / 2f, cy = h / 2f;
            paint.setColor(Color.argb(Math.max(18, alpha / 2), 14,23,18)); paint.setStyle(Paint.Style.FILL);
            c.drawCircle(cx,cy,r,paint); paint.setStyle(Paint.Style.STROKE);
            // In the editor the selected control gets a thicker, brighter ring.
            paint.setStrokeWidth(edit && selected == id ? dp(3) : dp(1));
            paint.setColor(Color.argb(alpha, edit && selected == id ? 255:190, 220, 180));
            c.drawCircle(cx,cy,r,paint); paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(Math.max(30, alpha), 230,240,225)); paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            // Text size fits the name to the width, between 8 and 13 dp.
            paint.setTextSize(Math.max(dp(8), Math.min(dp(13), w / (HUD_NAMES[id].length() * 0.70f))));
            // The move pad draws four arrows and a knob moved by the current stick offset.
            if (id == 0) {
                c.drawText("▲", cx, cy - r * 0.55f, paint); c.drawText("▼", cx, cy + r * 0.79f, paint);
                c.drawText("◀", cx - r * 0.62f, cy + dp(4), paint); c.drawText("▶", cx + r * 0.62f, cy + dp(4), paint);
                c.drawCircle(cx + dx * r * 0.65f, cy + dy * r * 0.65f, r * 0.24f, paint);
            } else {
                // The crouch button also stays lit while its toggle is on, even with no finger
                // down.
                if (pressed || (!edit && id == 2 && wanted[id + 3]))
                    {
                    paint.setColor(Color.argb(Math.min(150, alpha), 112, 151, 105));
                    c.drawCircle(cx, cy, r * 0.91f, paint);
                }
                if (icon != null) {
                    // Fit the icon into a square proportional to the control's radius.
                    float scale = (r * 1.55f) / Math.max(icon.getWidth(), icon.getHeight());
                    float drawWidth = icon.getWidth() * scale;
                    float drawHeight = icon.getHeight() * scale;
                    imageRect.set(cx - drawWidth / 2f, cy - drawHeight / 2f,
                            cx + drawWidth / 2f, cy + drawHeight / 2f);
                    // The alpha is reset to 255 after drawing the icon because the paint is shared
                    // with the next draw.
                    paint.setColor(Color.WHITE); paint.setAlpha(alpha);
                    paint.setFilterBitmap(true); c.drawBitmap(icon, null, imageRect, paint);
                    paint.setAlpha(255);
                } else {
                    paint.setColor(Color.argb(alpha,245,245,240));
                    c.drawText(HUD_NAMES[id], cx, cy - (paint.ascent() + paint.descent()) / 2f, paint);
                }
            }
        }
        /**
         * Tracks one finger per button. Edit mode selects and drags; play mode presses keys, or
         * for the move pad sets the stick from the finger position.
         */
        @Override public boolean onTouchEvent(MotionEvent e) {
            int a = e.getActionMasked(), idx = e.getActionIndex();
            // Raw coordinates are kept because the view moves while being dragged in the editor.
            if (a == MotionEvent.ACTION_DOWN) { pointer = e.getPointerId(idx); ax = e.getRawX(); ay = e.getRawY();
                if (edit) { select(id); return true; }
                // Before the engine is ready, the finger is dropped so no press is sent and later
                // events are ignored.
                if (!inputReady()) { pointer = -1; return true; }
                // The down event falls through to the move branch below, so the move pad takes its
                // first position at once.
                pressed = true; if (id != 0) setControl(id, true); }
            if (pointer < 0) return true;
            if (a == MotionEvent.ACTION_POINTER_UP && e.getPointerId(idx) != pointer) return true;
            // Ending the touch saves editor changes, centers the move pad, or releases the key;
            // for crouch the release does nothing.
            if (a == MotionEvent.ACTION_CANCEL || a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_POINTER_UP) {
                pointer = -1; pressed = false; dx=dy=0; if (edit) save(); else if (id == 0) move(0,0); else setControl(id, false); invalidate(); return true; }
            if (a == MotionEvent.ACTION_MOVE || a == MotionEvent.ACTION_DOWN) {
                // A vanished pointer is treated like a lift, but crouch keeps its toggle state.
                int i = e.findPointerIndex(pointer); if (i < 0) { pointer=-1; pressed=false; dx=dy=0; if(!edit){if(id==0)move(0,0); else if(id!=2)setControl(id,false);} invalidate(); return true; }
                // Edit drags add the raw finger movement as a fraction of the parent, clamped to 0
                // to 1, and save after each step.
                if (edit && a == MotionEvent.ACTION_MOVE) { View p = (View) getParent(); px = clamp(px + (e.getRawX()-ax)/Math.max(1,p.getWidth()), 0, 1); py = clamp(py + (e.getRawY()-ay)/Math.max(1,p.getHeight()), 0, 1); ax = e.getRawX(); ay = e.getRawY(); place(); save(); }
                else if (!edit && id == 0) { dx = clamp((e.getX(i)-getWidth()/2f)/(getWidth()/2f), -1, 1); dy = clamp((e.getY(i)-getHeight()/2f)/(getHeight()/2f), -1, 1); move(dx, dy); }
                invalidate();
            }
            return true;
        }
    }

    /**
     * Loads the chosen control into the tool widgets. The seek bar offsets undo the listener's
     * math: size 0.19 becomes progress 9 and opacity 0.66 becomes 51.
     */
    private void select(int id) {
        selected = id; selecting = true; Hud h = editorControls[id];
        controlName.setText(HUD_NAMES[id]); sizeBar.setProgress(Math.round(h.size * 100) - 10);
        opacityBar.setProgress(Math.round(h.opacity * 100) - 15); showBox.setChecked(h.enabled);
        // Redraws all controls so only the newly selected one shows the highlight ring.
        selecting = false; for (Hud item : editorControls) item.invalidate();
    }

    /**
     * Builds the layout editor: a top bar, an editing area of HUD controls in edit mode, and size,
     * opacity and show tools for the selected control.
     */
    private void controlsPage() {
        // The editor is closed once a game has been requested.
        if (playRequested) return;
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); page.setBackgroundColor(0xff101510);
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
        Button done = action("Done", 0xff364836); done.setOnClickListener(v -> homePage());
        top.addView(done, new LinearLayout.LayoutParams(dp(70), dp(40)));
        top.addView(line("Drag controls • tap to resize / hide", 12, 0xffeeeeee), new LinearLayout.LayoutParams(0, dp(40),1));
        Button reset = action("Reset layout", 0xff543333);
        // Clears only the HUD store, synchronously, then rebuilds the page so the defaults show.
        reset.setOnClickListener(v -> new AlertDialog.Builder(this).setMessage("Reset only the control layout?")
                .setPositiveButton("Reset", (d,w) -> { hudPrefs().edit().clear().commit(); controlsPage(); })
                .setNegativeButton("Cancel", null).show());
        top.addView(reset, new LinearLayout.LayoutParams(dp(110), dp(40))); page.addView(top);
        FrameLayout editor = new FrameLayout(this); editor.setBackgroundColor(0xff202923); page.addView(editor, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        editorControls = attachHud(editor, true);
        LinearLayout tools = new LinearLayout(this); tools.setGravity(Gravity.CENTER_VERTICAL);
        controlName = line("MOVE",12,0xffeeeeee); tools.addView(controlName,new LinearLayout.LayoutParams(dp(64),dp(42)));
        // Size progress 0 to 45 maps to 0.10 to 0.55 of the shorter side, and opacity 0 to 85 maps
        // to 0.15 to 1.00.
        tools.addView(line("Size",11,0xffeeeeee)); sizeBar=new SeekBar(this); sizeBar.setMax(45); tools.addView(sizeBar,new LinearLayout.LayoutParams(0,dp(42),1));
        tools.addView(line("Opacity",11,0xffeeeeee)); opacityBar=new SeekBar(this); opacityBar.setMax(85); tools.addView(opacityBar,new LinearLayout.LayoutParams(0,dp(42),1));
        showBox=new CheckBox(this); showBox.setText("Show"); showBox.setTextColor(0xffeeeeee); tools.addView(showBox); page.addView(tools);
        // Ignores changes made by code and while select is syncing, so selecting a control
        // never overwrites its saved values.
        setContentView(page); SeekBar.OnSeekBarChangeListener s = new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar b,int p,boolean u){ if(selecting||!u)return; Hud h=editorControls[selected]; if(b==sizeBar)h.size=(p+10)/100f; else h.opacity=(p+15)/100f; h.place(); h.save();} public void onStartTrackingTouch(SeekBar b){}public void onStopTrackingTouch(SeekBar b){}};
        sizeBar.setOnSeekBarChangeListener(s); opacityBar.setOnSeekBarChangeListener(s);
        // Toggling Show repaints the control dimmed or full; it stays visible in the editor.
        showBox.setOnCheckedChangeListener((b,c)->{ if(!selecting){Hud h=editorControls[selected];h.enabled=c;h.invalidate();h.save();} });
        // Starts with the move pad selected so the tools show real values.
        select(0);
    }

    /**
     * Milliseconds since boot cut to int, so the value wraps to negative after about 24.8 days of
     * uptime.
     */
    private int now() { return (int) SystemClock.uptimeMillis(); }

    /**
     * Builds the launcher page: optional background art, status text, and buttons for browse,
     * play, settings, controls and a web link. The panel is wrapped in a scroll view for short
     * screens.
     */
    private void homePage() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xff101510);
        // A missing or unreadable background leaves the plain dark color.
        try (InputStream in = getAssets().open("outlast_launcher_background.png")) {
            Bitmap art = BitmapFactory.decodeStream(in);
            if (art != null) {
                ImageView background = new ImageView(this);
                background.setImageBitmap(art);
                background.setScaleType(ImageView.ScaleType.CENTER_CROP);
                root.addView(background, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            }
        } catch (IOException ignored) { }
        View scrim = new View(this); scrim.setBackgroundColor(0x18000000);
        root.addView(scrim, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER); page.setPadding(dp(8), dp(5), dp(8), dp(6));
        page.setBackgroundColor(0x70101510);
        FrameLayout.LayoutParams pageParameters = new FrameLayout.LayoutParams(
                Math.min(dp(300), getResources().getDisplayMetrics().widthPixels - dp(24)),
                WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        pageParameters.setMargins(dp(8), dp(4), dp(8), dp(8));
        root.addView(page, pageParameters);

        TextView title = line("OUTLAST", 24, 0xffe6eddf); title.setGravity(Gravity.CENTER);
        title.setTypeface(Typeface.DEFAULT_BOLD); page.addView(title);
        // The chosen resolution is shown only after a profile was saved for this root.
        String current = savedMap() == null ? "Choose settings"
                : LauncherConfig.MODE_NAMES[LauncherConfig.validMode(choiceValue("resolution", 0))];
        TextView device = line("ARM64  |  Vulkan / DXVK  |  " + current, 10, 0xffb8c9b2);
        device.setGravity(Gravity.CENTER); page.addView(device);
        TextView files = line(validRoot(gameRoot()) ? "Game files ready" : "Game files missing", 11,
                0xffd0d8cc); files.setGravity(Gravity.CENTER);
        page.addView(files);

        Button browse = action("Browse Game Folder", 0xc0263329); browse.setOnClickListener(v -> chooseFolder());
        page.addView(browse, new LinearLayout.LayoutParams(MATCH_PARENT, dp(36)));
        // Play falls back to the folder picker when no valid game root exists.
        Button play = action("PLAY", 0xd08e2828); play.setOnClickListener(v -> {
            if (validRoot(gameRoot())) startGame(); else chooseFolder(); });
        LinearLayout.LayoutParams playParameters = new LinearLayout.LayoutParams(MATCH_PARENT, dp(44));
        playParameters.topMargin = dp(4); page.addView(play, playParameters);

        LinearLayout menu = new LinearLayout(this); menu.setGravity(Gravity.CENTER_VERTICAL);
        Button settings = action("Settings", 0xc0263329); settings.setOnClickListener(v -> settingsPage());
        menu.addView(settings, new LinearLayout.LayoutParams(0, dp(36), 1));
        Button controls = action("Controls", 0xc0263329); controls.setOnClickListener(v -> controlsPage());
        menu.addView(controls, new LinearLayout.LayoutParams(0, dp(36), 1));
        // Opens the channel page in a browser.
        Button youtube = action("▶", 0xffb91c1c);
        youtube.setContentDescription("NightOwl YouTube channel");
        youtube.setOnClickListener(v -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.youtube.com/@NightOwlChannel")));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "No browser available", Toast.LENGTH_SHORT).show();
            }
        });
        LinearLayout.LayoutParams youtubeParameters = new LinearLayout.LayoutParams(dp(40), dp(36));
        youtubeParameters.leftMargin = dp(8); menu.addView(youtube, youtubeParameters);
        page.addView(menu, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // The finished panel is moved into a scroll view with the same bottom-centered params,
        // since a view can have only one parent.
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(false); root.removeView(page); scroll.addView(page);
        root.addView(scroll, pageParameters); setContentView(root);
    }

    /**
     * Creates a compact rounded button with the given fill color and a thin outline.
     */
    private Button action(String text, int color) {
        Button button = new Button(this); button.setText(text); button.setTextColor(Color.WHITE);
        button.setAllCaps(false); button.setTextSize(13); button.setMinHeight(0);
        button.setMinimumHeight(0); button.setPadding(dp(8), 0, dp(8), 0);
        GradientDrawable background = new GradientDrawable(); background.setColor(color);
        background.setCornerRadius(dp(8)); background.setStroke(dp(1), 0x70879280);
        button.setBackground(background); return button;
    }

    /**
     * The saved root is used only while validRoot accepts it, so a deleted import quietly falls
     * back to files/game.
     */
    private File gameRoot() {
        // Use the saved game folder when it is valid, otherwise the default app-private folder.
        File internal = new File(getFilesDir(), "game");
        File picked = new File(getSharedPreferences("launcher346", MODE_PRIVATE)
                .getString("gameRoot", internal.getAbsolutePath()));
        return validRoot(picked) ? picked : internal;
    }
    /**
     * A root needs a readable OLGame.bin file and a readable GameFiles/OLGame folder.
     */
    private boolean validRoot(File root) {
        return new File(root, "OLGame.bin").isFile() && new File(root, "OLGame.bin").canRead() &&
                new File(root, "GameFiles/OLGame").isDirectory() && new File(root, "GameFiles/OLGame").canRead();
    }

    /**
     * Offers a tree picker, with read and persistable grants, or a reset to app storage. Blocked
     * during an import or after Play.
     */
    private void chooseFolder() {
        if (importing || playRequested) return;
        new AlertDialog.Builder(this).setTitle("Game folder")
                .setMessage("Browse for a prepared Outlast folder containing OLGame.bin and GameFiles. " +
                        "Or use game files installed by the PC setup tool.")
                .setPositiveButton("Browse", (d,w) -> {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
                            Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                    try { startActivityForResult(intent, PICK_GAME); }
                    catch (ActivityNotFoundException e) {
                        Toast.makeText(this, "Android folder browser unavailable; use PC setup",
                                Toast.LENGTH_LONG).show();
                    }
                })
                .setNeutralButton("App storage", (d,w) -> {
                    // Removing the saved root makes gameRoot fall back to the internal folder.
                    getSharedPreferences("launcher346", MODE_PRIVATE).edit()
                            .remove("gameRoot").apply();
                    homePage();
                })
                .setNegativeButton("Cancel", null).show();
    }

    /**
     * Builds the settings page from the saved profile, or from the engine's current values where
     * nothing is saved. If reading the game settings fails, it shows only the error and a Back
     * button.
     */
    private void settingsPage() {
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        scroll.setBackgroundColor(0xff101610); LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL); page.setPadding(dp(14),dp(8),dp(14),dp(8)); scroll.addView(page);
        page.addView(line("OUTLAST",22,0xffc3d9b2));
        page.addView(line("NIGHTOWL  /  ARM64  /  Settings",12,0xff96aa92));
        try {
            // The current engine values are the defaults for each choice that has no saved value
            // for this root.
            Map<String,String> actual = LauncherConfig.actual(gameRoot());
            page.addView(line(LauncherConfig.summary(gameRoot()), 12, 0xffb5c1b2));
            textures = choice(page,"Textures",LauncherConfig.QUALITY,
                    LauncherConfig.validQuality(choiceValue("textures",
                            LauncherConfig.actualQuality(actual, "T"))));
            shadows = choice(page,"Shadows",LauncherConfig.QUALITY,
                    LauncherConfig.validQuality(choiceValue("shadows",
                            LauncherConfig.actualQuality(actual, "S"))));
            effects = choice(page,"Effects",LauncherConfig.QUALITY,
                    LauncherConfig.validQuality(choiceValue("effects",
                            LauncherConfig.actualQuality(actual, "E"))));
            resolution = choice(page,"Render resolution",LauncherConfig.MODE_NAMES,
                    LauncherConfig.validMode(choiceValue("resolution", LauncherConfig.actualMode(actual))));
            presentation = choice(page,"Screen scaling",
                    new String[]{"Fit aspect ratio","Fill display (stretch)"}, choiceValue("presentation", 0));
            page.addView(line("Advanced graphics  /  original UE3 INI options", 15, 0xffc3d9b2));
            page.addView(line("Choose individual overrides or leave them at preset values. " +
                    "Engine support and visual effect still need verification.", 12, 0xffb5c1b2));
            LinearLayout advancedPanel = new LinearLayout(this);
            // Cleared before refilling so keys from an earlier build of the page do not remain.
            advancedPanel.setOrientation(LinearLayout.VERTICAL); advancedControls.clear();
            for (String[] option : LauncherConfig.ADVANCED) {
                String[] choices = LauncherConfig.advancedChoices(option);
                String key = option[0].toLowerCase(Locale.ROOT);
                // A saved value not in the list gives -1, which becomes the first choice.
                int index = Arrays.asList(choices).indexOf(profile().getString(profileKey() + "advanced/" + key, choices[0]));
                Spinner control = choice(advancedPanel, option[1], choices, Math.max(0, index));
                advancedControls.put(key, control);
            }
            Button advancedToggle = action("Show all advanced graphics settings (" +
                    advancedControls.size() + ")", 0xff263329);
            // The advanced rows start hidden; the toggle flips their visibility and its own label.
            advancedPanel.setVisibility(View.GONE);
            advancedToggle.setOnClickListener(v -> {
                boolean show = advancedPanel.getVisibility() != View.VISIBLE;
                advancedPanel.setVisibility(show ? View.VISIBLE : View.GONE);
                advancedToggle.setText(show ? "Hide advanced graphics settings" :
                        "Show all advanced graphics settings (" + advancedControls.size() + ")");
            });
            page.addView(advancedToggle, new LinearLayout.LayoutParams(MATCH_PARENT, dp(40)));
            page.addView(advancedPanel);
        } catch (Exception e) {
            page.addView(line("Could not read game settings: " + e.getMessage(), 12, 0xffff9999));
            Button backOnly = action("Back", 0xff263329); backOnly.setOnClickListener(v -> homePage());
            page.addView(backOnly); setContentView(scroll); return;
        }
        page.addView(line("Save applies YOUR profile to desktop graphics buckets so automatic quality selection "
                + "cannot simply restore stock values from those buckets. The in-game quality label may not match a "
                + "custom profile. No preset is forced. Restart to change resolution. Audio not available.", 13,
                0xffb5c1b2));
        Button reset=action("Discard unsaved changes",0xff263329); reset.setOnClickListener(v->settingsPage()); page.addView(reset,new LinearLayout.LayoutParams(MATCH_PARENT,dp(40)));
        Button save=action("Save settings", 0xff8e2828);
        // Saves a snapshot built from the chosen indexes and advanced overrides, writes it into
        // the game files, and then stores the indexes plus the packed profile for this root.
        save.setOnClickListener(v -> {
            if (playRequested) return; int ti=textures.getSelectedItemPosition(), si=shadows.getSelectedItemPosition(),
                    ei=effects.getSelectedItemPosition();
            // Disabled while saving so a second tap cannot run it again; it is enabled again only
            // on failure.
            save.setEnabled(false);
            try {
                int ri = resolution.getSelectedItemPosition();
                int pi = presentation.getSelectedItemPosition();
                // The snapshot holds engine key-value pairs, which each advanced option then
                // changes in place.
                Map<String, String> values = LauncherConfig.snapshot(gameRoot(), ti, si, ei, ri);
                String pf = profileKey();
                SharedPreferences.Editor editorProfile = profile().edit();
                // Every option in ADVANCED must have a spinner under its lowercased key, so this
                // map must match the one filled when the page was built.
                for (String[] option : LauncherConfig.ADVANCED) {
                    String key = option[0].toLowerCase(Locale.ROOT);
                    int advancedIndex = advancedControls.get(key).getSelectedItemPosition();
                    LauncherConfig.applyAdvanced(values, option, advancedIndex);
                    editorProfile.putString(pf + "advanced/" + key,
                            LauncherConfig.advancedChoices(option)[advancedIndex]);
                }
                // Game files are written before preferences, so a failure here leaves the old
                // saved profile in place.
                LauncherConfig.applyProfile(gameRoot(), values);
                // commit reports failure, which is turned into an error instead of being ignored.
                if (!editorProfile.putInt(pf+"textures",ti).putInt(pf+"shadows",si)
                        .putInt(pf+"effects",ei).putInt(pf+"resolution",ri)
                        .putInt(pf+"presentation",pi).putString(pf+"profile",
                                LauncherConfig.pack(values)).commit())
                    throw new IOException("Could not persist launcher profile");
                Toast.makeText(this, "Profile saved; actual runtime values must be checked after Play", Toast.LENGTH_SHORT).show();
                // Rebuilding the page shows the saved state and brings back a fresh, enabled Save
                // button.
                settingsPage();
            } catch (Exception e) {
                Log.e("Launcher346", "Config apply failed", e);
                new AlertDialog.Builder(this).setTitle("Settings not applied")
                        .setMessage(e.toString()).setPositiveButton("OK", null).show();
                save.setEnabled(true);
            }
        });
        page.addView(save,new LinearLayout.LayoutParams(MATCH_PARENT,dp(40))); Button back=action("Back to launcher",0xff263329); back.setOnClickListener(v->homePage());
        page.addView(back,new LinearLayout.LayoutParams(MATCH_PARENT,dp(40))); setContentView(scroll);
    }

    /**
     * While the engine runs, maps a fixed set of d-pad, enter, back and letter keys to virtual-key
     * and scan-code pairs for nativeMenuKey. Other keys, modified keys and other actions keep
     * their default behaviour.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Keys the engine does not accept fall through to the default handling.
        int a = event.getAction();
        if ((a != KeyEvent.ACTION_DOWN && a != KeyEvent.ACTION_UP) || !started || ended
                || !hasWindowFocus() || !event.hasNoModifiers()) return super.dispatchKeyEvent(event);
        int scan, vk;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP: scan = 72; vk = 38; break;
            case KeyEvent.KEYCODE_DPAD_DOWN: scan = 80; vk = 40; break;
            case KeyEvent.KEYCODE_DPAD_LEFT: scan = 75; vk = 37; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: scan = 77; vk = 39; break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER: scan = 28; vk = 13; break;
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE: scan = 1; vk = 27; break;
            case KeyEvent.KEYCODE_W: scan = 17; vk = 87; break;
            case KeyEvent.KEYCODE_A: scan = 30; vk = 65; break;
            case KeyEvent.KEYCODE_S: scan = 31; vk = 83; break;
            case KeyEvent.KEYCODE_D: scan = 32; vk = 68; break;
            case KeyEvent.KEYCODE_E: scan = 18; vk = 69; break;
            default: return super.dispatchKeyEvent(event);
        }
        // Only the four d-pad keys set the journal flag.
        boolean arrow = vk >= 37 && vk <= 40;
        // If the engine refuses the key, it goes to the normal dispatch, so Back can still close
        // the activity.
        return nativeMenuKey(vk, scan, arrow, a == KeyEvent.ACTION_UP,
                event.getRepeatCount() != 0, (int) event.getEventTime())
                || super.dispatchKeyEvent(event);
    }

    /**
     * Nothing is done here; the size is only known once surfaceChanged runs.
     */
    @Override public void surfaceCreated(SurfaceHolder holder) { }
    /**
     * Every size change sends the surface to the native side, but the engine thread starts only
     * the first time.
     */
    @Override public void surfaceChanged(SurfaceHolder holder, int f, int w, int h) {
        // Ignored until launchSurface set the flag.
        if (!playRequested) return;
        // Hand the current surface to the native renderer.
        nativeSetSurface(holder.getSurface(), w, h);
        // After the first start, later calls only replace the surface.
        if (started) return;
        File root = gameRoot();
        String requestedSession = getIntent().getStringExtra("session");
        // Uses the session extra only if it is exactly 16 lowercase hex characters; otherwise it
        // takes 16 hex characters from a random UUID.
        String session = requestedSession != null && requestedSession.matches("[0-9a-f]{16}") ?
                requestedSession : UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        // Checks the root again right before starting in case the files changed after Play.
        if (!new File(root, "OLGame.bin").isFile() || !new File(root, "GameFiles/OLGame").isDirectory()) {
            Toast.makeText(this, "Verified game files are not staged", Toast.LENGTH_LONG).show();
            return;
        }
        final String log = new File(getFilesDir(), "run-" + session + ".log").getAbsolutePath();
        // Set on the UI thread before the thread starts, so a second surfaceChanged cannot start a
        // second engine.
        started = true;
        // nativeRun blocks, so it runs on its own thread; its result is reported on the UI thread.
        new Thread(() -> {
            int rc = nativeRun(root.getAbsolutePath(), log);
            runOnUiThread(() -> {
                // Marking the engine as ended makes inputReady false and releases all held
                // controls.
                ended = true; lift();
                Toast.makeText(this, "Original engine returned " + rc + ". See terminal log.", Toast.LENGTH_LONG).show();
            });
        }, "OutlastEngine").start();
    }
    /**
     * Releases controls before removing the surface; a null surface with zero size detaches it on
     * the native side.
     */
    @Override public void surfaceDestroyed(SurfaceHolder holder) { releaseControls(); nativeSetSurface(null, 0, 0); }
    /**
     * Pausing releases all controls so none stays held in the background.
     */
    @Override protected void onPause() { lift(); super.onPause(); }

    /**
     * If the engine thread is still running, the whole process is killed after normal teardown,
     * since nativeRun cannot be stopped from here.
     */
    @Override protected void onDestroy() { lift(); handler.removeCallbacks(releaseTouch); super.onDestroy(); if (started && !ended) android.os.Process.killProcess(android.os.Process.myPid()); }

    /**
     * Loads SDL3 and FAudio, prepares SDL through reflection with this activity as its context,
     * then calls nativeAudio029Init. One PASS or FAIL line is logged and written to
     * audio029-init.log.
     */
    private void initializeAudio() {
        String line;
        try {
            // A missing library throws a LinkageError, which is caught below as a failure line
            // instead of crashing onCreate.
            System.loadLibrary("SDL3");
            System.loadLibrary("FAudio");
            Class<?> sdl = Class.forName("org.libsdl.app.SDL");
            // Use the setupJNI overload that takes an argument when available.
            try {
                sdl.getMethod("setupJNI", int.class).invoke(null, 0x10);
            } catch (NoSuchMethodException ignored) {
                sdl.getMethod("setupJNI").invoke(null);
            }
            // Reflection is used, so SDL's Java classes are needed only at run time; a missing
            // class or method becomes a FAIL line.
            sdl.getMethod("initialize").invoke(null);

            boolean contextAvailable = false;
            // Finds a one-argument setContext that accepts this activity, whatever parameter type
            // the SDL build declares.
            for (Method method : sdl.getMethods()) {
                Class<?>[] parameters = method.getParameterTypes();
                if (method.getName().equals("setContext") && parameters.length == 1 &&
                        parameters[0].isInstance(this)) {
                    method.invoke(null, this);
                    contextAvailable = true;
                    break;
                }
            }
            if (!contextAvailable) throw new IllegalStateException("SDL context API unavailable");
            Class<?> sdlActivity = Class.forName("org.libsdl.app.SDLActivity");
            // Native audio init is skipped unless SDL reports this activity as its context.
            if (sdlActivity.getMethod("getContext").invoke(null) != this) {
                throw new IllegalStateException("SDL Activity context not bound to game");
            }
            // nativeAudio029Init's result chooses between the PASS and FAIL lines.
            boolean ok = nativeAudio029Init();
            line = ok ? "PASS SDL hardware audio initialized"
                    : "FAIL native SDL audio initialization";
        } catch (Exception | LinkageError e) {
            line = "FAIL " + e;
        }
        // The result goes to logcat and to a file that is overwritten on each launch.
        Log.i("Outlast029", line);
        // Syncing the descriptor flushes the line to storage before it closes.
        try (FileOutputStream f = new FileOutputStream(
                new File(getFilesDir(), "audio029-init.log"), false)) {
            f.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            f.getFD().sync();
        } catch (IOException e) {
            Log.e("Outlast029", "Audio init log", e);
        }
    }
}
