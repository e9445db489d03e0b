package com.teltevex.sipphone;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shows the device's contacts by display name. Tapping a row hands that contact's content URI to
 * the host activity, which reads its numbers. The host activity must implement
 * OnLineSelectedListener, or attaching fails.
 */
public class MessageListViewFragment extends ListFragment {

    private OnLineSelectedListener myOnLineSelectedListener;

    public interface OnLineSelectedListener {
        public void onContactSelected(Uri contactUri);

        public void onSelectionCleared();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contacts_list_view, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            myOnLineSelectedListener = (OnLineSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnLineSelectedListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listContacts();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Each item is a HashMap built in listContacts; the host queries the URI for _ID and
        // DISPLAY_NAME, so it must name one contact.
        HashMap<String, String> contact = (HashMap<String, String>) l.getItemAtPosition(position);
        long contactId = Long.parseLong(contact.get("contact_id"));
        myOnLineSelectedListener.onContactSelected(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
    }

    /**
     * Reads the contacts sorted by display name, closes the cursor, and installs a new adapter.
     */
    public void listContacts() {
        Cursor cursor = getActivity().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME},
                null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");

        List<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
        while (cursor.moveToNext()) {
            HashMap<String, String> hm = new HashMap<String, String>();
            hm.put("contact_id", cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID)));
            hm.put("contact_name", cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
            aList.add(hm);
        }
        cursor.close();

        String[] from = {"contact_name"};
        int[] to = {android.R.id.text1};
        setListAdapter(new SimpleAdapter(getActivity(), aList, android.R.layout.simple_list_item_1, from, to));
    }
}
