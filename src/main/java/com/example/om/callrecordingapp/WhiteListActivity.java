/*
 * Lets the user edit the set of numbers that are never recorded. The list is filled from
 * AppSettings on creation. Adding trims the typed text and ignores blanks, and tapping a row
 * removes that number. Each change goes through update, which writes the whole set back and
 * refills the list from it.
 */
package com.example.om.callrecordingapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.kmstudio.call.recorder.R;

import java.util.Set;

public class WhiteListActivity extends AppCompatActivity {

    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whitelist);

        final EditText numberField = findViewById(R.id.number);
        ListView numbers = findViewById(R.id.numbers);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        adapter.addAll(AppSettings.getInstance(this).getWhiteList());
        numbers.setAdapter(adapter);

        findViewById(R.id.add).setOnClickListener(v -> {
            String number = numberField.getText().toString().trim();
            // Blank or whitespace-only input is ignored and left in the field.
            if (!number.isEmpty()) {
                update(number, true);
                numberField.setText("");
            }
        });
        // A tap on a number takes it off the whitelist.
        numbers.setOnItemClickListener((parent, view, position, id) -> update(adapter.getItem(position), false));
    }

    private void update(String number, boolean add) {
        AppSettings settings = AppSettings.getInstance(this);
        Set<String> whiteList = settings.getWhiteList();
        if (add) {
            // A number that is already present is not added again, since the whitelist is a set.
            whiteList.add(number);
        } else {
            whiteList.remove(number);
        }
        settings.setWhiteList(whiteList);
        adapter.clear();
        // The list is rebuilt from the set, whose iteration order is not defined, so rows may
        // reorder after a change.
        adapter.addAll(whiteList);
    }
}
