/*
 * Stores recordings in a single SQLite table through one shared helper. save inserts or updates a
 * row depending on the recording's id. Every read method goes through query, which turns cursor
 * rows back into Recording objects, newest first. Deleting always removes the audio file before
 * the row, and deleteAll filters the full list in Java so it can keep favourites when asked.
 */
package com.example.om.callrecordingapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RecordingDatabase extends SQLiteOpenHelper {

    /**
     * Package-visible so tests can drop it and get a helper bound to a fresh application.
     */
    static RecordingDatabase instance;

    private RecordingDatabase(Context context) {
        // Version 1 of the schema. onUpgrade is empty, so raising the version alone leaves the
        // table as it is.
        super(context, "recordings.db", null, 1);
    }

    public static synchronized RecordingDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new RecordingDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // favourite holds 0 or 1, and date holds epoch milliseconds, which is also the sort key
        // for every query.
        db.execSQL("CREATE TABLE recordings (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER, "
                + "path TEXT, favourite INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    int save(Recording recording) {
        ContentValues values = new ContentValues();
        values.put("number", recording.getNumber());
        values.put("date", recording.getDate().getTimeInMillis());
        values.put("path", recording.getPath());
        values.put("favourite", recording.isFavourite() ? 1 : 0);
        // A negative id means the row was never stored, so it is inserted. insert returns the new
        // row id as a long, which is narrowed to int here.
        if (recording.getId() < 0) {
            return (int) getWritableDatabase().insert("recordings", null, values);
        }
        // An update for an id with no row changes nothing and still returns the same id.
        getWritableDatabase().update("recordings", values, "_id = ?", idArgs(recording.getId()));
        return recording.getId();
    }

    public List<Recording> getAll() {
        return query(null, null);
    }

    public List<Recording> getFavourites() {
        return query("favourite = 1", null);
    }

    public Recording getRecording(int id) {
        List<Recording> found = query("_id = ?", idArgs(id));
        // Returns null when no row has that id.
        return found.isEmpty() ? null : found.get(0);
    }

    public void deleteRecording(int id) {
        Recording recording = getRecording(id);
        if (recording != null) {
            delete(recording);
        }
    }

    public void addFavourite(int id) {
        setFavourite(id, true);
    }

    public void removeFavourite(int id) {
        setFavourite(id, false);
    }

    public void deleteAll(boolean includeFavourites) {
        // Iterates a list read up front, so deleting rows along the way does not disturb the loop.
        for (Recording recording : getAll()) {
            // With includeFavourites false, a favourite row and its file are left alone.
            if (includeFavourites || !recording.isFavourite()) {
                delete(recording);
            }
        }
    }

    private void delete(Recording recording) {
        // The result of the file delete is ignored, so a missing file does not stop the row from
        // being deleted.
        new File(recording.getPath()).delete();
        getWritableDatabase().delete("recordings", "_id = ?", idArgs(recording.getId()));
    }

    private void setFavourite(int id, boolean favourite) {
        ContentValues values = new ContentValues();
        values.put("favourite", favourite ? 1 : 0);
        // Only the favourite column changes. An unknown id updates no row and raises no error.
        getWritableDatabase().update("recordings", values, "_id = ?", idArgs(id));
    }

    private static String[] idArgs(int id) {
        // Ids are passed as bound arguments for the ? placeholder in each selection.
        return new String[]{String.valueOf(id)};
    }

    private List<Recording> query(String selection, String[] args) {
        List<Recording> recordings = new ArrayList<Recording>();
        String[] columns = {"_id", "number", "date", "path", "favourite"};
        // A null selection returns all rows, ordered by date with the newest first.
        Cursor cursor = getReadableDatabase().query("recordings", columns, selection, args, null, null, "date DESC");
        try {
            while (cursor.moveToNext()) {
                Calendar date = Calendar.getInstance();
                // Indexes follow the order of the columns array: 0 id, 1 number, 2 date, 3 path, 4
                // favourite. Only a stored 1 reads as favourite.
                date.setTimeInMillis(cursor.getLong(2));
                recordings.add(new Recording(cursor.getInt(0), cursor.getString(1), date, cursor.getString(3),
                        cursor.getInt(4) == 1));
            }
        } finally {
            // The cursor is closed even if building a Recording throws.
            cursor.close();
        }
        return recordings;
    }
}
