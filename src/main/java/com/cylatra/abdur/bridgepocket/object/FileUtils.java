package com.cylatra.abdur.bridgepocket.object;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Resolves a picked file Uri to a path in the file system.
 */
public class FileUtils {

    private static final String EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents";
    private static final String DOWNLOADS_AUTHORITY = "com.android.providers.downloads.documents";
    private static final String MEDIA_AUTHORITY = "com.android.providers.media.documents";

    private FileUtils() {
    }

    /**
     * Returns the file path behind the Uri, or "" when it cannot be found (for example a document
     * on a removable volume, or a provider that gives no path). Never null.
     */
    public static String getPath(Context context, Uri uri) {
        if (context == null || uri == null) {
            return "";
        }
        String scheme = uri.getScheme();
        if ("file".equalsIgnoreCase(scheme)) {
            return uri.getPath() == null ? "" : uri.getPath();
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            return getDocumentPath(context, uri);
        }
        if ("content".equalsIgnoreCase(scheme)) {
            return queryData(context, uri, null, null);
        }
        return "";
    }

    private static String getDocumentPath(Context context, Uri uri) {
        String authority = uri.getAuthority();
        String documentId = DocumentsContract.getDocumentId(uri);
        if (EXTERNAL_STORAGE_AUTHORITY.equals(authority)) {
            // "primary:Download/file.pdf" lies on the primary shared storage.
            String[] parts = documentId.split(":", 2);
            if (parts.length == 2 && "primary".equalsIgnoreCase(parts[0])) {
                return Environment.getExternalStorageDirectory() + "/" + parts[1];
            }
            return "";
        }
        if (DOWNLOADS_AUTHORITY.equals(authority)) {
            if (documentId.startsWith("raw:")) {
                return documentId.substring("raw:".length());
            }
            try {
                Uri contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.parseLong(documentId));
                return queryData(context, contentUri, null, null);
            } catch (NumberFormatException e) {
                return "";
            }
        }
        if (MEDIA_AUTHORITY.equals(authority)) {
            // "image:42" is row 42 of the images table.
            String[] parts = documentId.split(":", 2);
            if (parts.length != 2) {
                return "";
            }
            Uri contentUri;
            switch (parts[0]) {
                case "image":
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    break;
                case "video":
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    break;
                case "audio":
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    break;
                default:
                    contentUri = MediaStore.Files.getContentUri("external");
                    break;
            }
            return queryData(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[]{parts[1]});
        }
        return "";
    }

    /**
     * Reads the data column of the first matching row, or "" when there is none.
     */
    private static String queryData(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) {
                    String path = cursor.getString(index);
                    return path == null ? "" : path;
                }
            }
        } catch (RuntimeException e) {
            // Providers without a data column, or without access, give no path.
        }
        return "";
    }
}
