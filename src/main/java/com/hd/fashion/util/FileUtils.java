package com.hd.fashion.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns the Uri a picker or camera hands back into a file path.
 */
public class FileUtils {

    /**
     * A file Uri gives its path. A content Uri gives the file the media store names for it (for a
     * picked media document, the image with that id); when there is no readable file behind it,
     * its content is copied into the cache folder and that copy's path is returned. Null when the
     * Uri cannot be read at all.
     */
    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        ContentResolver resolver = context.getContentResolver();
        try {
            Uri queryUri = uri;
            String selection = null;
            String[] args = null;
            if (DocumentsContract.isDocumentUri(context, uri) && "com.android.providers.media.documents".equals(uri.getAuthority())) {
                // The document id is "image:<id>".
                queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                selection = MediaStore.MediaColumns._ID + "=?";
                args = new String[]{DocumentsContract.getDocumentId(uri).split(":")[1]};
            }
            try (Cursor cursor = resolver.query(queryUri, new String[]{MediaStore.MediaColumns.DATA}, selection, args, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    String path = cursor.getString(0);
                    if (path != null && new File(path).canRead()) {
                        return path;
                    }
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        File copy = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return copy.getAbsolutePath();
        } catch (Exception e) {
            Logger.logException(e);
            return null;
        }
    }
}
