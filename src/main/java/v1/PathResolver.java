package v1;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a picked document's URI into a file path for the restore: looks up the "_data" column, or
 * copies the document into the app's own storage and returns the copy's path.
 */
public class PathResolver {

    public Context context;

    public PathResolver(Context context) {
        this.context = context;
    }

    public boolean fileExists(String filePath) {
        return new File(filePath).exists();
    }

    /**
     * The "_data" column of the first row that matches, or null.
     */
    public String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{"_data"}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * True for a document that a cloud provider (Google Drive) serves, which has no local path.
     */
    public boolean requiresCopy(Uri uri) {
        return uri.getAuthority() != null && uri.getAuthority().startsWith("com.google.android.apps.docs.storage");
    }

    /**
     * Copies the document into filesDir/folder under its display name and returns the copy's path.
     */
    public String copyToFolder(Uri uri, String folder) {
        File dir = new File(context.getFilesDir(), folder);
        dir.mkdirs();
        return copy(uri, dir);
    }

    /**
     * Copies the document into the cache folder under its display name and returns the copy's path.
     */
    public String copyToCache(Uri uri) {
        return copy(uri, context.getCacheDir());
    }

    private String copy(Uri uri, File dir) {
        String name = uri.getLastPathSegment();
        Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        File output = new File(dir, new File(name).getName());
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(output);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return output.getPath();
    }
}
