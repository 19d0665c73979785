// Stand-in for the phone's media store (a device part, not rebuilt), for MediaStore.AUTHORITY: the images
// and downloads collections of the external volumes, kept in SQLite, each row's file at _data, that is
// the external storage's folder at the relative path + display name, as on a phone.
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.MediaColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serves MediaStore.AUTHORITY from an in-memory SQLite table, storing each row's file under public
 * external storage at its relative path and display name.
 */
public class MediaStoreProvider extends ContentProvider {
    /** The phone's one media store: a new one replaces the last, whose database is closed. */
    private static SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        if (db != null) {
            db.close();
        }
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, collection TEXT NOT NULL,"
                + " _display_name TEXT, mime_type TEXT, relative_path TEXT, is_pending INTEGER DEFAULT 0,"
                + " datetaken INTEGER, _data TEXT)");
        return true;
    }

    /** content://media/VOLUME/images/media[/ID] or content://media/VOLUME/downloads[/ID]; any external volume. */
    private static String collection(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 2 || !segments.get(0).startsWith("external")) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        String collection = segments.get(1);
        if (collection.equals("images") && segments.size() >= 3 && segments.get(2).equals("media")) {
            return collection;
        }
        if (collection.equals("downloads")) {
            return collection;
        }
        throw new IllegalArgumentException("Unknown uri " + uri);
    }

    private static String where(Uri uri, String selection) {
        String where = "collection = ?";
        if (isItem(uri)) {
            where += " AND _id = ?";
        }
        return selection == null || selection.isEmpty() ? where : where + " AND (" + selection + ")";
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        args.add(collection(uri));
        if (isItem(uri)) {
            args.add(uri.getLastPathSegment());
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return args.toArray(new String[0]);
    }

    private static boolean isItem(Uri uri) {
        return uri.getLastPathSegment().matches("\\d+");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String collection = collection(uri);
        ContentValues row = new ContentValues(values);
        String relativePath = values.getAsString(MediaColumns.RELATIVE_PATH);
        if (relativePath == null) {
            relativePath = collection.equals("images") ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_DOWNLOADS;
        }
        if (!relativePath.endsWith("/")) {
            relativePath += "/";
        }
        row.put("collection", collection);
        row.put(MediaColumns.RELATIVE_PATH, relativePath);
        row.put(MediaColumns.DATA, new File(Environment.getExternalStoragePublicDirectory(relativePath),
                values.getAsString(MediaColumns.DISPLAY_NAME)).getPath());
        long id = db.insertOrThrow("files", null, row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("files", projection, where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("files", values, where(uri, selection), whereArgs(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try (Cursor cursor = query(uri, new String[]{MediaColumns.DATA}, selection, selectionArgs, null)) {
            while (cursor.moveToNext()) {
                new File(cursor.getString(0)).delete();
            }
        }
        return db.delete("files", where(uri, selection), whereArgs(uri, selectionArgs));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file;
        try (Cursor cursor = query(uri, new String[]{MediaColumns.DATA}, null, null, null)) {
            if (!isItem(uri) || !cursor.moveToFirst()) {
                throw new FileNotFoundException("No item at " + uri);
            }
            file = new File(cursor.getString(0));
        }
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
