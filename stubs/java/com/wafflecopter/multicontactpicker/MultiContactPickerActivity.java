/*
 * Stand-in for broakenmedia's MultiContactPicker, which no registry here serves: the picker
 * screen. It lists the device's contacts by name with their phone numbers (read through
 * ContactsContract, on a background thread unless sync loading was asked for), lets the user tick
 * one or several, and on "Done" returns the ticked ones; Back returns none (RESULT_CANCELED).
 */
package com.wafflecopter.multicontactpicker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.wafflecopter.multicontactpicker.RxContacts.PhoneNumber;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MultiContactPickerActivity extends Activity {

    private MultiContactPicker.Builder builder;
    private final List<ContactResult> contacts = new ArrayList<>();
    private ListView listView;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        builder = (MultiContactPicker.Builder) getIntent().getSerializableExtra(MultiContactPicker.EXTRA_BUILDER);
        if (builder.theme != 0) {
            setTheme(builder.theme);
        }
        super.onCreate(savedInstanceState);
        setTitle(builder.titleText);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        listView = new ListView(this);
        listView.setChoiceMode(builder.choiceMode == MultiContactPicker.CHOICE_MODE_SINGLE
                ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE);
        listView.setVerticalScrollBarEnabled(!builder.hideScrollbar);
        listView.setFastScrollEnabled(builder.showTrack);
        adapter = new ArrayAdapter<>(this, builder.choiceMode == MultiContactPicker.CHOICE_MODE_SINGLE
                ? android.R.layout.simple_list_item_single_choice : android.R.layout.simple_list_item_multiple_choice);
        listView.setAdapter(adapter);
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        Button done = new Button(this);
        done.setText("Done");
        done.setOnClickListener(v -> finishWithSelection());
        root.addView(done, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        if (builder.loadingMode == MultiContactPicker.LOAD_SYNC) {
            show(loadContacts());
        } else {
            new Thread(() -> {
                List<ContactResult> loaded = loadContacts();
                runOnUiThread(() -> show(loaded));
            }).start();
        }
    }

    /** The contacts by name, each with its numbers; only those with a number when limited to PHONE. */
    private List<ContactResult> loadContacts() {
        Map<String, ContactResult> byId = new LinkedHashMap<>();
        try (Cursor cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME_PRIMARY},
                null, null, ContactsContract.Contacts.DISPLAY_NAME_PRIMARY + " COLLATE NOCASE ASC")) {
            while (cursor != null && cursor.moveToNext()) {
                byId.put(cursor.getString(0), new ContactResult(cursor.getString(0), cursor.getString(1)));
            }
        }
        try (Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                ContactResult contact = byId.get(cursor.getString(0));
                if (contact != null && cursor.getString(1) != null) {
                    contact.getPhoneNumbers().add(new PhoneNumber(cursor.getString(1)));
                }
            }
        }
        List<ContactResult> result = new ArrayList<>();
        for (ContactResult contact : byId.values()) {
            if (builder.columnLimit != LimitColumn.PHONE || !contact.getPhoneNumbers().isEmpty()) {
                result.add(contact);
            }
        }
        return result;
    }

    private void show(List<ContactResult> loaded) {
        contacts.clear();
        contacts.addAll(loaded);
        adapter.clear();
        for (ContactResult contact : contacts) {
            List<String> numbers = new ArrayList<>();
            for (PhoneNumber number : contact.getPhoneNumbers()) {
                numbers.add(number.getNumber());
            }
            adapter.add(numbers.isEmpty() ? contact.getDisplayName() : contact.getDisplayName() + "\n" + TextUtils.join(", ", numbers));
        }
    }

    private void finishWithSelection() {
        ArrayList<ContactResult> chosen = new ArrayList<>();
        for (int i = 0; i < contacts.size(); i++) {
            if (listView.isItemChecked(i)) {
                chosen.add(contacts.get(i));
            }
        }
        setResult(RESULT_OK, new Intent().putExtra(MultiContactPicker.EXTRA_RESULT_SELECTION, chosen));
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        if (builder != null && builder.animationCloseEnter != null && builder.animationCloseExit != null) {
            overridePendingTransition(builder.animationCloseEnter, builder.animationCloseExit);
        }
    }
}
