/*
 * Serves a temp folder to the folder import as a document tree. query lists the children of the
 * directory whose path is the document id, and openFile opens the file at that path. The write
 * methods change nothing.
 */
package ch.plum.theforest;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * A document tree over a temp folder, for the folder import; document ids are absolute paths.
 * A plain ContentProvider, since Robolectric's resolver calls the query form that
 * DocumentsProvider refuses.
 */
public class TreeProvider extends ContentProvider {

  static final String AUTHORITY = "ch.plum.theforest.test.tree";

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                      String sortOrder) {
    // Each row holds id (the absolute path), name, MIME type and size, in that order. The
    // projection must therefore name exactly these four columns in this order, since MatrixCursor
    // rejects rows of another length.
    MatrixCursor c = new MatrixCursor(projection);
    // Directories get Document.MIME_TYPE_DIR; every other file is given a generic binary type.
    for (File f : new File(DocumentsContract.getDocumentId(uri)).listFiles()) {
      c.addRow(new Object[] {f.getAbsolutePath(), f.getName(),
          f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream", f.length()});
    }
    return c;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // The mode argument is ignored, and the file is always opened read-only.
    return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)),
        ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    return 0;
  }
}
