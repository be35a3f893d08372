/*
 * Keeps a SQLite database of four tables: category strings, idea images, shayari rows and
 * favourites. Every save goes through insertWithOnConflict with CONFLICT_IGNORE against a UNIQUE
 * key. Every list read orders by the autoincrement _id, so lists come back in first-save order.
 * The many get and save names for strings all route to getPaths and addPath, and both shayari
 * reads share readShayari. Each method opens the database through the helper, so nothing has to be
 * called first beyond the constructor.
 */
package com.hd.fashion.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.android.objects.ImageData;
import com.android.objects.ShayariData;

import java.util.ArrayList;

/**
 * The app's one local store: the string lists of each category id (directory names and paths),
 * the idea images and the shayari rows of each category, all in the order they were saved, and
 * the favourite shayari. clean() empties the cached lists and keeps the favourites. Shayari rows
 * are told apart by their title, the only text they carry.
 */
public class CacheCleaner extends SQLiteOpenHelper {

    /**
     * The file name among the app's databases; onCreate runs only when this file does not yet
     * exist.
     */
    private static final String DB_NAME = "app_cache.db";
    private static final int DB_VERSION = 1;

    public CacheCleaner(Context context) {
        // A null factory means the default cursor is used.
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE pairs make a second save of the same value a no-op, so a list keeps the order
        // of its first saves and holds no duplicates.
        db.execSQL("CREATE TABLE category_strings (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " category_id TEXT, value TEXT, UNIQUE(category_id, value))");
        // A second save of an image id under the same category keeps the first name, since that
        // insert is ignored.
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " category_id TEXT, image_id TEXT, name TEXT, UNIQUE(category_id, image_id))");
        db.execSQL("CREATE TABLE shayari (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " category_id TEXT, title TEXT, UNIQUE(category_id, title))");
        // Unique on title alone, so a shayari is one favourite whatever its category.
        db.execSQL("CREATE TABLE favourites (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " title TEXT UNIQUE)");
    }

    /**
     * Empty, so raising DB_VERSION changes no table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // ---- string lists of a category (names or paths) ----

    public ArrayList<String> getPaths(String categoryId) {
        ArrayList<String> values = new ArrayList<>();
        // Ordered by _id, that is, in save order; an unknown category gives an empty list. The
        // cursor closes when the try block ends.
        try (Cursor c = getReadableDatabase().query("category_strings", new String[]{"value"},
                "category_id = ?", new String[]{categoryId}, null, null, "_id")) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    public void addPath(String categoryId, String value) {
        ContentValues values = new ContentValues();
        values.put("category_id", categoryId);
        values.put("value", value);
        // A duplicate pair is ignored without an error; e.g. addPath("11", "a") twice leaves one
        // row.
        getWritableDatabase().insertWithOnConflict("category_strings", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * These aliases read and write the same table as getPaths and addPath, so tattoos, names and
     * paths saved under one category id end up in one list.
     */
    public ArrayList<String> getTattoos(String categoryId) {
        return getPaths(categoryId);
    }

    public ArrayList<String> loadNames(String categoryId) {
        return getPaths(categoryId);
    }

    public ArrayList<String> getCachedPaths(String categoryId) {
        return getPaths(categoryId);
    }

    public void savePath(String categoryId, String value) {
        addPath(categoryId, value);
    }

    public void addTattoo(String categoryId, String value) {
        addPath(categoryId, value);
    }

    public void saveName(String categoryId, String value) {
        addPath(categoryId, value);
    }

    public void cachePath(String categoryId, String value) {
        addPath(categoryId, value);
    }

    // ---- idea images ----

    public ArrayList<ImageData> getImages(String categoryId) {
        ArrayList<ImageData> images = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("images", new String[]{"image_id", "name"},
                "category_id = ?", new String[]{categoryId}, null, null, "_id")) {
            while (c.moveToNext()) {
                ImageData image = new ImageData();
                image.id = c.getString(0);
                image.name = c.getString(1);
                images.add(image);
            }
        }
        return images;
    }

    public void insertImage(ImageData image, String categoryId) {
        ContentValues values = new ContentValues();
        values.put("category_id", categoryId);
        values.put("image_id", image.id);
        values.put("name", image.name);
        getWritableDatabase().insertWithOnConflict("images", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    // ---- shayari rows and favourites ----

    public ArrayList<ShayariData> getShayariByCategory(String categoryId) {
        // Rows come back with is_favourite false even when their title is a favourite; isFavourite
        // tells that for each row.
        return readShayari("shayari", "category_id = ?", new String[]{categoryId}, false);
    }

    public void saveShayari(ShayariData shayari, String categoryId) {
        ContentValues values = new ContentValues();
        values.put("category_id", categoryId);
        values.put("title", shayari.title);
        getWritableDatabase().insertWithOnConflict("shayari", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public ArrayList<ShayariData> getFavourites() {
        return readShayari("favourites", null, null, true);
    }

    public boolean isFavourite(ShayariData shayari) {
        try (Cursor c = getReadableDatabase().query("favourites", new String[]{"_id"},
                "title = ?", new String[]{shayari.title}, null, null, null)) {
            // True when any favourite row has this title.
            return c.moveToFirst();
        }
    }

    public void addFavourite(ShayariData shayari) {
        ContentValues values = new ContentValues();
        values.put("title", shayari.title);
        // Adding a title that is already a favourite does nothing.
        getWritableDatabase().insertWithOnConflict("favourites", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void removeFavourite(ShayariData shayari) {
        // Removing a title that is not a favourite deletes nothing.
        getWritableDatabase().delete("favourites", "title = ?", new String[]{shayari.title});
    }

    private ArrayList<ShayariData> readShayari(String table, String selection, String[] args, boolean favourite) {
        ArrayList<ShayariData> rows = new ArrayList<>();
        // With a null selection and null args, every row of the table is read, as getFavourites
        // does.
        try (Cursor c = getReadableDatabase().query(table, new String[]{"title"}, selection, args, null, null, "_id")) {
            while (c.moveToNext()) {
                ShayariData shayari = new ShayariData();
                shayari.title = c.getString(0);
                shayari.is_favourite = favourite;
                rows.add(shayari);
            }
        }
        return rows;
    }

    /**
     * Empties the cached category lists, idea images and shayari rows. Favourites are the user's
     * own choice and stay.
     */
    public void clean() {
        // Deleting rows does not reset the AUTOINCREMENT counters, so _id keeps growing and new
        // rows still sort in save order.
        SQLiteDatabase db = getWritableDatabase();
        db.delete("category_strings", null, null);
        db.delete("images", null, null);
        db.delete("shayari", null, null);
    }
}
