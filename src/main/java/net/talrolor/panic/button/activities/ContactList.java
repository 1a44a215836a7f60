/*
 * Lets the user pick a phone number from the device contacts and returns it to the caller as the
 * "number" extra with RESULT_OK. Contacts are loaded once READ_CONTACTS is granted, either at
 * creation or after the permission prompt. Each phone row fills the shown text list and the
 * numbers list in the same order, so a tapped position maps to its number. Leaving with back
 * returns no result.
 */
package net.talrolor.panic.button.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.ads.protech.R;

import java.util.ArrayList;

/**
 * Lists the phone's contacts; a tap returns the chosen number as the extra "number".
 */
public class ContactList extends AppCompatActivity {

    /**
     * Identifies this screen's permission request in onRequestPermissionsResult.
     */
    private static final int READ_CONTACTS_REQUEST_CODE = 1;
    private ListView contactListView;
    /**
     * Holds one number per shown row, at the same index.
     */
    private ArrayList<String> numbers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_list);
        contactListView = (ListView) findViewById(R.id.contact_list);
        contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                data.putExtra("number", numbers.get(position));
                setResult(RESULT_OK, data);
                finish();
            }
        });

        // Without the permission the list stays empty until the prompt is answered, and stays
        // empty if it is denied.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, READ_CONTACTS_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == READ_CONTACTS_REQUEST_CODE) {
            // An empty grantResults means the request was interrupted, and it is treated like a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadContacts();
            } else {
                Toast.makeText(this, "Permission to read contacts denied", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void loadContacts() {
        ArrayList<String> rows = new ArrayList<>();
        // Cleared so that a reload cannot leave old numbers out of step with the new rows.
        numbers.clear();
        // Queries phone data rows, not contacts, so a person with two numbers gets two rows; they
        // are sorted by display name.
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                String number = cursor.getString(1);
                rows.add(name + "\n" + number);
                numbers.add(number);
            }
            cursor.close();
        }
        contactListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }
}
