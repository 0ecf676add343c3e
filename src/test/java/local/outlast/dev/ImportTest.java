/*
 * Exercises the game folder flow of MainActivity. PLAY or Browse Game Folder opens the Game folder
 * dialog: Browse starts an ACTION_OPEN_DOCUMENT_TREE request, the neutral button forgets a saved
 * root, and the negative button cancels. setUp registers FolderDocumentsProvider under the
 * local.storage authority and points it at a cache folder, so the test can answer the request
 * itself with a tree URI into that folder. importFails then waits for the Import failed dialog and
 * checks that nothing from the import was kept.
 */
package local.outlast.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.provider.DocumentsContract;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import storage.FolderDocumentsProvider;

/** The test plays the folder picker: it registers the storage stand-in and answers the tree intent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FolderDocumentsProvider.Host.class)
public class ImportTest {
    private MainActivity activity;
    private File picked;

    @Before public void setUp() {
        // The provider asks for MANAGE_DOCUMENTS to read and write and grants URI permissions, so
        // the activity can open the tree URI handed back below.
        ProviderInfo info = new ProviderInfo();
        info.authority = "local.storage";
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info);
        activity = Robolectric.setupActivity(MainActivity.class);
        picked = new File(activity.getCacheDir(), "picked");
        // The folder is a static field and is set after the activity exists, because it lives in
        // that activity's cache directory.
        FolderDocumentsProvider.folder = picked;
    }

    private AlertDialog dialog(String title) {
        // Fails as soon as the latest dialog has another title, rather than pressing a button on
        // the wrong dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle());
        return dialog;
    }
    /** Presses Browse in the "Game folder" dialog and returns the picker's request. */
    private ShadowActivity.IntentForResult browse(String button) {
        Screen.click(activity, button);
        dialog("Game folder").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling after the click lets the picker request start before it is read; it must be a
        // tree request with code 405.
        Screen.idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
        assertEquals(405, request.requestCode);
        return request;
    }
    /** Picks the folder and returns the message of the dialog that ends the import. */
    private String importFails() throws Exception {
        // Answers the picker with RESULT_OK and the tree URI of the "root" document, which the
        // provider serves from picked.
        shadowOf(activity).receiveResult(browse("Browse Game Folder").intent, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri("local.storage", "root")));
        // The import finishes off the main thread, so await sleeps and idles the main looper for
        // up to five seconds until the failure dialog is the latest one.
        Screen.await(() -> "Import failed".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        String message = shadowOf(dialog("Import failed")).getMessage().toString();
        // A failed import must leave no import- folder in files and no gameRoot preference in
        // launcher346.
        assertTrue(Arrays.stream(activity.getFilesDir().list()).noneMatch(name -> name.startsWith("import-")));
        assertNull(activity.getSharedPreferences("launcher346", 0).getString("gameRoot", null));
        // PLAY must still lead to the Game folder dialog and picker, because no root was saved.
        browse("PLAY");
        return message;
    }
    private void write(String path) throws Exception {
        File file = new File(picked, path);
        file.getParentFile().mkdirs();
        // Each file holds the bytes of its own path, so OLGame.bin is not an executable the hash
        // check accepts.
        Files.write(file.toPath(), path.getBytes());
    }

    @Test public void folderDialogBrowsesForgetsOrCancels() throws Exception {
        Screen.click(activity, "PLAY");
        // Cancelling keeps the home page on Game files missing and starts no picker.
        dialog("Game folder").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Screen.idle();
        assertTrue(Screen.texts(activity).contains("Game files missing"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        browse("Browse Game Folder");

        // Moves the staged root to an import- folder and saves it as gameRoot, so the dialog has a
        // root to forget.
        File imported = new File(activity.getFilesDir(), "import-earlier");
        assertTrue(Screen.stage(activity).renameTo(imported));
        activity.getSharedPreferences("launcher346", 0).edit().putString("gameRoot", imported.getPath()).commit();
        Screen.click(activity, "Browse Game Folder");
        // The neutral button clears gameRoot and the home page returns to Game files missing.
        dialog("Game folder").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Screen.idle();
        assertNull(activity.getSharedPreferences("launcher346", 0).getString("gameRoot", null));
        assertTrue(Screen.texts(activity).contains("Game files missing"));
    }

    @Test public void folderWithoutGameFilesFailsNamingIt() throws Exception {
        // With only OLGame.bin present the import stops at the missing GameFiles folder, and the
        // message names it.
        write("OLGame.bin");
        String message = importFails();
        assertTrue(message, message.contains("Missing GameFiles"));
    }

    @Test public void foreignExecutableFailsTheHashCheck() throws Exception {
        // With both INI files present the import gets past the folder checks to the executable,
        // whose contents fail the hash check.
        write("OLGame.bin");
        write("GameFiles/OLGame/Config/OLSystemSettings.ini");
        write("GameFiles/Engine/Config/BaseEngine.ini");
        String message = importFails();
        assertTrue(message, message.contains("Mapped executable is incompatible with this engine"));
    }
}
