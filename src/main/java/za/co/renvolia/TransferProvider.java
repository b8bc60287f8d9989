/*
 * Serves files from the app's private "outgoing" folder to other apps as read-only content, either
 * directly in that folder or one level down in a folder with a 36-character id name. file()
 * resolves and checks every path for openFile and query. getType picks a MIME type from the name
 * alone, and every write operation throws.
 */
package za.co.renvolia;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/** Read-only provider for files in the app's outgoing transfer folder. */
public final class TransferProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    /**
     * Accepts one path segment for a file directly under outgoing, or two when the first is 36
     * characters of lowercase hex digits and dashes.
     */
    private File file(Uri uri) throws FileNotFoundException {
        List<String> parts = uri.getPathSegments();
        File root = new File(getContext().getFilesDir(), "outgoing"), parent = root;
        if (parts.size() == 2 && parts.get(0).matches("[0-9a-f-]{36}")) {
            parent = new File(root, parts.get(0));
        } else if (parts.size() != 1) {
            throw new FileNotFoundException("Invalid file.");
        }
        String name = uri.getLastPathSegment();
        // Names containing a separator are refused so the name cannot point into another folder.
        if (name.contains("/") || name.contains("\\")) throw new FileNotFoundException("Invalid filename.");
        File parentFile = parent, f = new File(parentFile, name);
        try {
            File parentCanonical = parentFile.getCanonicalFile();
            // Canonical paths resolve links and "..": a subfolder's canonical parent must be the
            // canonical root, the file's canonical parent must be the canonical folder, and the
            // file must be an existing regular file. Any IOException is reported as unavailable.
            if (!(parentFile.equals(root) || root.getCanonicalFile().equals(parentCanonical.getParentFile()))
                || !parentCanonical.equals(f.getCanonicalFile().getParentFile()) || !f.isFile())
                throw new FileNotFoundException("File unavailable.");
        }
        catch (IOException e) { throw new FileNotFoundException("File unavailable."); }
        return f;
    }

    @Override public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        // One fixed file name is served as an Android package; other names match a
        // MarksExport.Format extension, with binary as the fallback.
        if ("SHAREit.apk".equals(name)) return "application/vnd.android.package-archive";
        if (name != null) for (MarksExport.Format f : MarksExport.Format.values()) if (name.endsWith("." + f.extension)) return f.mime;
        return "application/octet-stream";
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only mode "r" is accepted, so "w" or "rw" fail.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only.");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri,String[] projection,String selection,String[] args,String sort) {
        try {
            File f = file(uri); String name = f.getName();
            int split = name.indexOf("--");
            // For top-level files only, the display name drops everything up to the first "--", so
            // "x1--Marks.csv" shows as "Marks.csv"; files in a subfolder keep their full name.
            if (uri.getPathSegments().size()==1 && split >= 0) name = name.substring(split + 2);
            String[] columns = projection == null ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}
                : projection;
            MatrixCursor c = new MatrixCursor(columns); Object[] row = new Object[columns.length];
            // Columns other than display name and size are left null in the single row.
            for (int i=0;i<columns.length;i++) { if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i]=name; else if (OpenableColumns.SIZE.equals(columns[i])) row[i]=f.length(); }
            c.addRow(row); return c;
        } catch (FileNotFoundException e) { throw new IllegalArgumentException("File unavailable."); }
    }
    /**
     * Insert, update and delete all throw, keeping the provider read-only.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("Read only."); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException("Read only."); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException("Read only."); }
}
