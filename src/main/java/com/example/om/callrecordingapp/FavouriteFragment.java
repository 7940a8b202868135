/*
 * Reuses the recordings list for the favourites tab. It loads only rows marked favourite, and it
 * sends taps, selection changes and long presses to this class's own Listener instead of the
 * parent's, so the host activity must implement that Listener.
 */
package com.example.om.callrecordingapp;

import android.view.View;

import java.util.List;

public class FavouriteFragment extends RecordedFragment {

    public interface Listener {
        void onRecordingClick(RecordingItem item);

        void onSelectionChanged(RecordingItem[] selected);

        boolean showFavouritePopup(View view, RecordingItem item);

        boolean showFavouritePopupForSelection(View view, RecordingItem item, RecordingItem[] selectedItems);
    }

    @Override
    protected List<Recording> load(RecordingDatabase db) {
        return db.getFavourites();
    }

    @Override
    protected void onTap(RecordingItem item) {
        ((Listener) getActivity()).onRecordingClick(item);
    }

    @Override
    protected void onSelectionChanged(RecordingItem[] selected) {
        ((Listener) getActivity()).onSelectionChanged(selected);
    }

    @Override
    protected void onLongPress(View view, RecordingItem item, RecordingItem[] selected) {
        // More than one selected row opens the selection popup. One selected row, or none, opens
        // the popup for the pressed row alone.
        if (selected.length > 1) {
            ((Listener) getActivity()).showFavouritePopupForSelection(view, item, selected);
        } else {
            ((Listener) getActivity()).showFavouritePopup(view, item);
        }
    }
}
