/*
 * Shows recordings in a checkable list and keeps the list in step with the database. onCreateView
 * builds the list, registers for RECORDINGS_CHANGED and FAVOURITES_CHANGED, and loads the rows;
 * each broadcast reloads the rows and clears the selection. A tap is reported without changing the
 * selection. A long press toggles the row's check, reports the new selection and then asks the
 * host to show a popup. Subclasses change which rows appear and where events go by overriding
 * load, onTap, onSelectionChanged and onLongPress, and the host activity must implement the
 * matching Listener.
 */
package com.example.om.callrecordingapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.kmstudio.call.recorder.R;

import java.util.ArrayList;
import java.util.List;

public class RecordedFragment extends Fragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    public interface Listener {
        void onRecordingTap(RecordingItem item);

        void onSelectionChanged(RecordingItem[] selected);

        boolean showMainPopup(View view, RecordingItem item, RecordingItem[] selectedItems);

        boolean showMainPopupWithSelection(View view, RecordingItem item, RecordingItem[] selectedItems);
    }

    private ListView list;
    private ArrayAdapter<RecordingItem> adapter;

    /**
     * Every change broadcast triggers a full reload, whichever of the two actions arrived.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reload();
        }
    };

    /**
     * Hook for subclasses; this version shows every recording, newest first as the database orders
     * them.
     */
    protected List<Recording> load(RecordingDatabase db) {
        return db.getAll();
    }

    protected void onTap(RecordingItem item) {
        ((Listener) getActivity()).onRecordingTap(item);
    }

    protected void onSelectionChanged(RecordingItem[] selected) {
        ((Listener) getActivity()).onSelectionChanged(selected);
    }

    protected void onLongPress(View view, RecordingItem item, RecordingItem[] selected) {
        // With one selected row, or none because the press unchecked it, the popup gets an array
        // holding only the pressed item.
        if (selected.length > 1) {
            ((Listener) getActivity()).showMainPopupWithSelection(view, item, selected);
        } else {
            ((Listener) getActivity()).showMainPopup(view, item, new RecordingItem[]{item});
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = (ListView) inflater.inflate(R.layout.fragment_recordings, container, false);
        // The activated layout lets checked rows show as highlighted.
        adapter = new ArrayAdapter<RecordingItem>(getActivity(), android.R.layout.simple_list_item_activated_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(this);
        IntentFilter filter = new IntentFilter(Actions.RECORDINGS_CHANGED);
        filter.addAction(Actions.FAVOURITES_CHANGED);
        // Registration lives with the view, matching the unregister in onDestroyView, so a
        // broadcast never reloads a list whose view is gone.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
        reload();
        return list;
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only a long press selects: undo the tap's check.
        list.setItemChecked(position, !list.isItemChecked(position));
        // The tap is reported after the check is restored, so the host sees an unchanged
        // selection.
        onTap(adapter.getItem(position));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A long press toggles the row, so pressing a selected row again unselects it.
        list.setItemChecked(position, !list.isItemChecked(position));
        RecordingItem[] selected = getSelected();
        onSelectionChanged(selected);
        onLongPress(view, adapter.getItem(position), selected);
        // Returning true consumes the press, so no click follows it.
        return true;
    }

    private RecordingItem[] getSelected() {
        List<RecordingItem> selected = new ArrayList<RecordingItem>();
        // The array can keep unchecked positions with a false value, hence the valueAt test. For
        // entries {0: true, 1: false, 3: true} the result holds rows 0 and 3, in that order.
        SparseBooleanArray checked = list.getCheckedItemPositions();
        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                selected.add(adapter.getItem(checked.keyAt(i)));
            }
        }
        return selected.toArray(new RecordingItem[0]);
    }

    private void reload() {
        // Choices are cleared before the rows are replaced, so old checked positions cannot select
        // different recordings in the new list.
        list.clearChoices();
        adapter.clear();
        for (Recording recording : load(RecordingDatabase.getInstance(getActivity()))) {
            adapter.add(new RecordingItem(recording));
        }
    }
}
