/*
 * Caches provider categories in the categories table of live_streams.db. replaceCategories
 * rewrites them by type inside one transaction, hasCategory checks whether a matching row exists,
 * and clear empties the table. Each method opens the database and closes it again through
 * try-with-resources.
 */
package app.iptv.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenvizo.xtreamproiptv.models.CategoryModel;

import java.util.List;

/**
 * The provider's categories as the last refresh stored them (UserUtils.refreshStreams).
 */
public final class LiveStreamDb extends SQLiteOpenHelper {
    private static final String TABLE = "categories";

    public LiveStreamDb(Context context) {
        super(context, "live_streams.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (category_id TEXT, name TEXT, type TEXT, stream_type TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean hasCategory(String categoryId, String type, String streamType) {
        try (SQLiteDatabase db = getReadableDatabase();
             Cursor cursor = db.query(TABLE, null, "category_id = ? AND type = ? AND stream_type = ?",
                     new String[]{categoryId, type, streamType}, null, null, null, "1")) {
            return cursor.moveToFirst();
        }
    }

    /** Replaces the stored categories of the given types with these, in one transaction. */
    public void replaceCategories(List<String> types, List<CategoryModel> categories) {
        try (SQLiteDatabase db = getWritableDatabase()) {
            db.beginTransaction();
            try {
                // Deletes every row of each listed type, whatever its category id; an empty types
                // list deletes nothing. Example: types ["live", "movie"] clears both of those
                // types before the inserts run.
                for (String type : types) {
                    db.delete(TABLE, "type = ?", new String[]{type});
                }
                for (CategoryModel category : categories) {
                    ContentValues values = new ContentValues();
                    values.put("category_id", category.getCategoryId());
                    values.put("name", category.getName());
                    values.put("type", category.getType());
                    values.put("stream_type", category.getType());
                    db.insert(TABLE, null, values);
                }
                // Without this call endTransaction rolls everything back. An exception in any
                // delete or insert therefore leaves the old categories in place.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    public void clear() {
        try (SQLiteDatabase db = getWritableDatabase()) {
            db.delete(TABLE, null, null);
        }
    }
}
