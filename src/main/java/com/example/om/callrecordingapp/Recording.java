/*
 * Holds one recorded call: its number, time, audio file path and favourite flag, plus its database
 * row id. An id of -1 marks a recording that is not yet stored. save passes the recording to
 * RecordingDatabase, which inserts it and returns the new id, or updates the existing row once the
 * id is set.
 */
package com.example.om.callrecordingapp;

import android.content.Context;

import java.util.Calendar;

public class Recording {

    private int id;
    private final String number;
    private final Calendar date;
    private final String path;
    private boolean favourite;

    public Recording(String number, Calendar date, String path) {
        this(-1, number, date, path, false);
    }

    Recording(int id, String number, Calendar date, String path, boolean favourite) {
        this.id = id;
        this.number = number;
        this.date = date;
        this.path = path;
        this.favourite = favourite;
    }

    public int getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public Calendar getDate() {
        return date;
    }

    public String getPath() {
        return path;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    public void save(Context context) {
        // A failed insert returns -1, so the id stays unsaved and the next save tries another
        // insert.
        id = RecordingDatabase.getInstance(context).save(this);
    }
}
