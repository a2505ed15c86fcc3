/*
 * Helpers that copy bundled assets into the app's files directory, resolve a content URI to a file
 * path, rewrite custom-scheme image URLs and log a directory tree. copyAssets starts at the asset
 * root and passes the walk to copyAssetDirectory. That method recreates each folder under
 * getFilesDir() and calls copyAsset for each leaf entry.
 */
package app.support;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.URLUtil;

import com.quavavex.mediacenter.JNICaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    /**
     * Copies one asset to the same relative path under getFilesDir() in 1 KB chunks and replaces
     * any existing file. The parent folder must already exist; copyAssetDirectory creates folders
     * before it recurses into them.
     */
    public static void copyAsset(Context context, String filename)
            throws IOException {
        InputStream input = context.getAssets().open(filename);

        File targetFile = new File(context.getFilesDir(), filename);
        FileOutputStream output = new FileOutputStream(targetFile);

        try {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            input.close();
            output.close();
        } catch (IOException e) {
            input.close();
            output.close();
            throw e;
        }
    }

    public static void copyAssets(Context context)
            throws IOException {
        copyAssetDirectory(context, "");
    }

    public static void copyAssetDirectory(Context context, String path)
            throws IOException {
        AssetManager assetManager = context.getAssets();

        // These asset folders are not copied to the files directory
        if (!path.equals("webkit") && !path.equals("images") && !path.equals("sounds")) {
            // The check above compares the whole path, so only top-level folders with those names
            // are skipped; for example, a/webkit is still copied.
            File targetDir = new File(context.getFilesDir(), path);
            targetDir.mkdir();

            String[] files = assetManager.list(path);
            for (String file : files) {
                String subpath = path + "/" + file;
                // At the root the path is empty, so "" + "/" + "fonts" gives "/fonts", which is
                // trimmed to "fonts".
                if(subpath.startsWith("/")){
                    subpath = subpath.substring(1);
                }
                // An entry whose listing is empty is copied as a file; any other entry is recursed
                // into.
                if (assetManager.list(subpath).length == 0) {
                    copyAsset(context, subpath);
                } else {
                    copyAssetDirectory(context, subpath);
                }
            }
        }
    }

    /**
     * Returns the DATA column of the first row for the URI, or "" when the resolver returns no
     * cursor or no row.
     */
    public static String getPathFromUri(Context context, Uri contentUri) {
        String[] proj = { MediaStore.Files.FileColumns.DATA } ;

        ContentResolver resolver = context.getContentResolver();

        String fileName = "";
        Cursor cursor = resolver.query(contentUri, proj, null, null, null);
        if (cursor != null) {
            try {
                // Throws IllegalArgumentException if the provider has no DATA column; the finally
                // block still closes the cursor.
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
                // An empty cursor leaves fileName as "".
                if (cursor.moveToFirst())
                    fileName = cursor.getString(columnIndex);
            } finally {
                cursor.close();
            }
        }

        return fileName;
    }

    public static String resolveUrl(String imageUri) {
        // Custom m01p/m01ps schemes map to http/https
        if (imageUri.startsWith("m01p://") || imageUri.startsWith("m01ps://")) {
            String scheme = "http";
            if (imageUri.contains("m01ps://")) {
                scheme = "https";
            }
            String rawHost = imageUri.substring(imageUri.indexOf("://") + 3);
            imageUri = scheme + "://" + rawHost;
        }

        if(URLUtil.isValidUrl(imageUri)) {
            try {
                // The token is added only to valid URLs that contain the path segment checked
                // below, and always with &; for example, ...?x=1 becomes ...?x=1&Token=abc.
                String token = JNICaller.MCGetToken();
                if (! token.isEmpty() && imageUri.contains("/MCWS/v1/")) {
                    imageUri = imageUri + "&Token=" + token;
                }
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
            }
        }
        return imageUri;
    }

    /**
     * Logs recursively and indents two spaces per level. Example: prefix "" logs "files/" and then
     * "  a.txt 12 bytes".
     */
    public static void logFileTree(File dir, String prefix) {
        Log.i("MediaCenter", prefix + dir.getName() + "/");
        File[] files = dir.listFiles();
        for (File file : files) {
            if (file.isDirectory()) {
                logFileTree(file, prefix + "  ");
            } else {
                Log.i("MediaCenter", prefix + "  " + file.getName() + " " + file.length() + " bytes");
            }
        }
    }

}
