/*
 * Wraps a Recording for the list adapter, whose rows show toString: the number on one line, and
 * below it the date and time in the default locale's format.
 */
package com.example.om.callrecordingapp;

import java.text.DateFormat;

public class RecordingItem {

    private final Recording recording;

    public RecordingItem(Recording recording) {
        this.recording = recording;
    }

    public Recording getRecording() {
        return recording;
    }

    @Override
    public String toString() {
        // A null number prints as the text null.
        return recording.getNumber() + "\n" + DateFormat.getDateTimeInstance().format(recording.getDate().getTime());
    }
}
