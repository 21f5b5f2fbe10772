package com.melbeno.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Saved groups in SQLite: one row a group, its numbers kept in order, one a line. Each call
 * opens the database and closes it again.
 */
public class GroupDao {

    private static final String DB_NAME = "groups.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "call_groups";

    private final SQLiteOpenHelper helper;

    public GroupDao(Context context) {
        helper = new SQLiteOpenHelper(context.getApplicationContext(), DB_NAME, null, DB_VERSION) {
            @Override public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " name TEXT NOT NULL, numbers TEXT NOT NULL)");
            }

            @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
        };
    }

    public List<Group> getAllGroups() {
        List<Group> out = new ArrayList<>();
        try (SQLiteDatabase db = helper.getReadableDatabase();
             Cursor c = db.query(TABLE, null, null, null, null, null, "_id")) {
            while (c.moveToNext()) out.add(read(c));
        }
        return out;
    }

    /** The group with this id, or null when there is none. */
    public Group getGroup(long id) {
        try (SQLiteDatabase db = helper.getReadableDatabase();
             Cursor c = db.query(TABLE, null, "_id = ?", new String[]{String.valueOf(id)}, null, null, null)) {
            return c.moveToFirst() ? read(c) : null;
        }
    }

    public long createGroup(String name, List<String> numbers) {
        try (SQLiteDatabase db = helper.getWritableDatabase()) {
            return db.insert(TABLE, null, values(name, numbers));
        }
    }

    public void updateGroup(long id, String name, List<String> numbers) {
        try (SQLiteDatabase db = helper.getWritableDatabase()) {
            db.update(TABLE, values(name, numbers), "_id = ?", new String[]{String.valueOf(id)});
        }
    }

    public void deleteGroup(long id) {
        try (SQLiteDatabase db = helper.getWritableDatabase()) {
            db.delete(TABLE, "_id = ?", new String[]{String.valueOf(id)});
        }
    }

    /**
     * Splits pasted text into numbers: pieces are separated by line breaks, commas or
     * semicolons; blank pieces and pieces with no digit are dropped; a kept number keeps its own
     * formatting, trimmed.
     */
    public static List<String> parseNumbers(String text) {
        List<String> out = new ArrayList<>();
        if (text == null) return out;
        for (String piece : text.split("[\\r\\n,;]+")) {
            String n = piece.trim();
            if (n.matches(".*[0-9].*")) out.add(n);
        }
        return out;
    }

    private static ContentValues values(String name, List<String> numbers) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("numbers", TextUtils.join("\n", numbers));
        return v;
    }

    private static Group read(Cursor c) {
        String numbers = c.getString(c.getColumnIndexOrThrow("numbers"));
        return new Group(c.getLong(c.getColumnIndexOrThrow("_id")),
                c.getString(c.getColumnIndexOrThrow("name")),
                numbers.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(numbers.split("\n"))));
    }
}
