/*
 * Turns a Uri chosen from a provider into a filesystem path string, giving an empty string
 * whenever no path can be found. getPath first recognises document uris by authority through the
 * three private checks. External storage ids map straight to a path, while downloads and media ids
 * rewrite the uri, selection and argument used by a later query. Any resulting content uri is then
 * queried for its _data column, a file uri yields its own path, and other schemes give the empty
 * string. The class keeps no state.
 */
package apk.installer.apkinstaller.e;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class UriPathResolver {
    public static final UriPathResolver INSTANCE = new UriPathResolver();

    private UriPathResolver() {
    }

    private final boolean isExternalStorageDocument(Uri uri) {
        return Intrinsics.areEqual("com.android.externalstorage.documents", uri.getAuthority());
    }

    private final boolean isDownloadsDocument(Uri uri) {
        return Intrinsics.areEqual("com.android.providers.downloads.documents", uri.getAuthority());
    }

    private final boolean isMediaDocument(Uri uri) {
        return Intrinsics.areEqual("com.android.providers.media.documents", uri.getAuthority());
    }

    /**
     * Order matters: the document branch may return early or replace mUri, and only afterwards is
     * the scheme of mUri checked.
     */
    public final String getPath(Context mContext, Uri uri) {
        Intrinsics.checkParameterIsNotNull(mContext, "mContext");
        Intrinsics.checkParameterIsNotNull(uri, "uri");
        // Only a media document sets a selection argument; other uris are queried without one.
        String[] mSelectionArgs = null;
        String mSelection = "";
        Uri mUri = uri;
        // Below API 19, or for a uri that is not a document uri, mUri stays the original uri and
        // only the scheme checks below apply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(mContext.getApplicationContext(), uri)) {
            if (this.isExternalStorageDocument(uri)) {
                String storageRoot = String.valueOf(Environment.getExternalStorageDirectory());
                String documentId = DocumentsContract.getDocumentId(uri);
                Intrinsics.checkExpressionValueIsNotNull(documentId, "DocumentsContract.getDocumentId(uri)");
                // External storage ids look like volume:path, so primary:Download/a.apk becomes
                // <storage root>/Download/a.apk; a removable volume such as 1A2B-3C4D is mounted
                // at /storage/1A2B-3C4D.
                List<String> parts = StringsKt.split(documentId, new String[]{":"}, false, 0);
                // The comparison ignores case, so PRIMARY also maps to the storage root; get(1)
                // below needs at least one colon in the id.
                if (!"primary".equalsIgnoreCase(parts.get(0))) {
                    storageRoot = "/storage/" + parts.get(0);
                }
                return storageRoot + "/" + parts.get(1);
            }

            if (this.isDownloadsDocument(uri)) {
                Uri downloadsUri = Uri.parse("content://downloads/public_downloads");
                String documentId = DocumentsContract.getDocumentId(uri);
                Intrinsics.checkExpressionValueIsNotNull(documentId, "DocumentsContract.getDocumentId(uri)");
                // Downloads ids must be numeric; any other id, such as msf:12 on newer systems,
                // yields an empty string.
                Long downloadId = StringsKt.toLongOrNull(documentId);
                if (downloadId == null) {
                    return "";
                }
                mUri = ContentUris.withAppendedId(downloadsUri, downloadId);
                Intrinsics.checkExpressionValueIsNotNull(mUri, "ContentUris.withAppended…DocumentId(uri).toLong())");
            } else if (this.isMediaDocument(uri)) {
                String documentId = DocumentsContract.getDocumentId(uri);
                Intrinsics.checkExpressionValueIsNotNull(documentId, "DocumentsContract.getDocumentId(uri)");
                // An id such as image:42 gives type image here and the selection argument 42
                // below.
                String type = StringsKt.split(documentId, new String[]{":"}, false, 0).get(0);
                // An unknown type leaves mUri unchanged.
                switch(type) {
                    case "audio":
                        mUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        Intrinsics.checkExpressionValueIsNotNull(mUri, "MediaStore.Audio.Media.EXTERNAL_CONTENT_URI");
                        break;
                    case "image":
                        mUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        Intrinsics.checkExpressionValueIsNotNull(mUri, "MediaStore.Images.Media.EXTERNAL_CONTENT_URI");
                        break;
                    case "video":
                        mUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        Intrinsics.checkExpressionValueIsNotNull(mUri, "MediaStore.Video.Media.EXTERNAL_CONTENT_URI");
                }

                // The selection is set even for an unknown type, so the original document uri is
                // then queried with _id=?.
                mSelection = "_id=?";
                // The row id comes from the document id of the picked uri
                mSelectionArgs = new String[]{StringsKt.split(documentId, new String[]{":"}, false, 0).get(1)};
            }
        }

        if (StringsKt.equals("content", mUri.getScheme(), true)) {
            String[] projection = new String[]{"_data"};
            try {
                // Only the _data column is requested. A null cursor leads to a
                // NullPointerException from throwNpe, and a missing _data column to an exception
                // from getColumnIndexOrThrow; the catch turns both into an empty string.
                Cursor cursor = mContext.getContentResolver().query(mUri, projection, mSelection, mSelectionArgs, null);
                if (cursor == null) {
                    Intrinsics.throwNpe();
                }

                int columnIndex = cursor.getColumnIndexOrThrow("_data");
                // Only the first row is read; an empty cursor is closed and falls through to the
                // empty result.
                if (cursor.moveToFirst()) {
                    String returnValue = cursor.getString(columnIndex);
                    cursor.close();
                    Intrinsics.checkExpressionValueIsNotNull(returnValue, "returnValue");
                    return returnValue;
                }
                cursor.close();
            } catch (Exception e) {
                return "";
            }

            return "";
        } else if (StringsKt.equals("file", mUri.getScheme(), true)) {
            // A file uri needs no lookup, because its path part is already the filesystem path.
            String path = mUri.getPath();
            Intrinsics.checkExpressionValueIsNotNull(path, "mUri.path");
            return path;
        }

        return "";
    }
}
