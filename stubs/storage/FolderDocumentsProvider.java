/*
 * Stand-in for the system's storage provider, which the Android host here lacks: a DocumentsProvider
 * serving one local folder as a document tree. The folder's id is "root" and each document's id is
 * its parent's id, a slash and its name. Whoever plays the folder picker sets the folder and
 * registers the provider, with Host among the shadows.
 */
package storage;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

public class FolderDocumentsProvider extends DocumentsProvider {
    public static File folder;

    private static File file(String documentId) {
        return new File(folder, documentId.substring("root".length()));
    }

    @Override public boolean onCreate() { return true; }
    @Override public Cursor queryRoots(String[] projection) { throw new UnsupportedOperationException(); }
    @Override public Cursor queryDocument(String documentId, String[] projection) {
        throw new UnsupportedOperationException();
    }
    @Override public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        File[] children = file(parentId).listFiles();
        if (children == null) throw new FileNotFoundException(parentId);
        MatrixCursor cursor = new MatrixCursor(projection);
        for (File child : children) {
            cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, parentId + "/" + child.getName())
                    .add(Document.COLUMN_DISPLAY_NAME, child.getName())
                    .add(Document.COLUMN_MIME_TYPE, child.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
        }
        return cursor;
    }
    @Override public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public boolean isChildDocument(String parentId, String documentId) {
        return documentId.startsWith(parentId + "/");
    }

    /**
     * The Android host hands a resolver's query to the provider's pre-O form, which a
     * DocumentsProvider refuses; as on a device, it goes on in the bundle form instead.
     */
    @Implements(DocumentsProvider.class)
    public static class Host {
        @RealObject private DocumentsProvider provider;

        @Implementation protected Cursor query(Uri uri, String[] projection, String selection,
                                               String[] selectionArgs, String sortOrder) {
            return provider.query(uri, projection,
                    ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
        }
    }
}
