package net.dorrerex.yosar.Common;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a picked image's Uri into a file path that can be read with java.io.File.
 */
public class FilePathUtils {

    /**
     * A file:// Uri gives its own path. Any other Uri (such as the gallery's content://) is copied
     * into a file in the cache directory, whose path is returned.
     *
     * @return the path, or null when the Uri cannot be read
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // A new name for each pick, so an image cache keyed by path never shows an older pick.
        File file;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            file = File.createTempFile("picked", ".img", context.getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file.getAbsolutePath();
    }
}
