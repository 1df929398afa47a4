/*
 * Resolves a Uri from a file picker to a filesystem path. A file Uri returns its own path. For a
 * content Uri: external-storage documents map under the external storage directory, media
 * documents are looked up by id in the external files table, and any other content Uri is queried
 * directly for its data column. Any other scheme gives null.
 */
package com.wy.soundcardapp.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * 描述：由文件选择器返回的 Uri 取得文件路径
 */
public class GetAndroidPathUtil {

    /**
     * 取得 Uri 对应的文件路径（file 与 content 两种 Uri）
     * @param context 上下文
     * @param uri     选择的文件
     * @return 文件路径，取不到时为 null
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            if (DocumentsContract.isDocumentUri(context, uri)) {
                // 文档 Id 形如 "primary:Music/a.mp3" 或 "audio:12"
                String[] split = DocumentsContract.getDocumentId(uri).split(":");
                if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                    // Only the part after the colon is used, so "primary:Music/a.mp3" becomes the
                    // external storage directory plus "/Music/a.mp3".
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
                if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                    Uri contentUri = MediaStore.Files.getContentUri("external");
                    // For "audio:12" the query is _id=12 in the external files table; the type
                    // prefix does not take part in the lookup.
                    return getDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[]{split[1]});
                }
            }
            return getDataColumn(context, uri, null, null);
        }
        return null;
    }

    /**
     * 查询内容提供者中文件的 _data 列
     */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String column = MediaStore.MediaColumns.DATA;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws if the provider did not return the data column, and
                // the finally block still closes the cursor.
                return cursor.getString(cursor.getColumnIndexOrThrow(column));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached when the query returns a null cursor or no rows.
        return null;
    }
}
