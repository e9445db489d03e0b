/*
 * Shows the call history from DBHelper, newest first, mapping each row's name, number, date,
 * account and a direction icon into recent_item through a SimpleAdapter. A tap passes the number
 * to the host activity through OnLineSelectedRecentListener. The long-press menu calls, adds to
 * favourites, deletes one entry or clears all, then rebuilds the list. listRecents runs in
 * onActivityCreated, once the list view exists, and also trims the table when it holds more than
 * 50 rows.
 */
package com.teltevex.sipphone;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RecentsListViewFragment extends ListFragment {

    /**
     * Set in onCreateView, which runs before onActivityCreated needs it for listRecents.
     */
    Context myContext;
    SimpleAdapter adapter;
    /**
     * Rows in display order, so a context-menu position indexes this list directly.
     */
    List<HashMap<String, String>> aList;
    private DBHelper mRecentsDb;
    private OnLineSelectedRecentListener myOnLineSelectedRecentListener;

    /**
     * The host activity must implement this, or onAttach throws a ClassCastException naming the
     * activity.
     */
    public interface OnLineSelectedRecentListener {
        public void onRecentSelected(String num);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(
                R.layout.recents_fragment, container, false);

        myContext = getActivity().getApplication().getApplicationContext();

        return v;

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            myOnLineSelectedRecentListener = (OnLineSelectedRecentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnLineSelectedRecentListener");
        }

    }

    @Override
    public  void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listRecents();
    }

    @Override
    public void onListItemClick(ListView l, View view, int position, long id) {
        super.onListItemClick(l, view, position, id);
        // Each item is one of the HashMaps built in listRecents, keyed by the column names.
        HashMap recent = (HashMap) l.getItemAtPosition(position);
        String num = (String) recent.get("dialed_number");
        myOnLineSelectedRecentListener.onRecentSelected(num);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Only the list registered in listRecents gets the menu_recent entries.
        if(view.getId() == android.R.id.list) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.menu_recent, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        // info.position matches aList because the adapter was built from aList in the same order.
        HashMap<String, String> recent = aList.get(info.position);
        String number = recent.get("dialed_number");
        String name = recent.get("contact_name");
        String date = recent.get("date");
        mRecentsDb = new DBHelper(myContext);
        switch (item.getItemId()) {
            case R.id.menu_recent_call:
                mRecentsDb.close();
                myOnLineSelectedRecentListener.onRecentSelected(number);
                return true;
            case R.id.menu_recent_add_favorite:
                mRecentsDb.close();
                addToFavorite(name, number);
                return true;
            case R.id.menu_recent_delete:
                // The row's date string is what identifies it to deleteRecent.
                mRecentsDb.deleteRecent(date);
                mRecentsDb.close();
                // listRecents builds and sets a fresh adapter; notifyDataSetChanged then acts on
                // that new one.
                listRecents();
                adapter.notifyDataSetChanged();
                return true;
            case R.id.menu_recent_delete_all:
                mRecentsDb.deleteAllRecents();
                mRecentsDb.close();
                listRecents();
                adapter.notifyDataSetChanged();
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    public void addToFavorite(String s, String n) {
        DBFavoriteHelper mFavoritesDb = new DBFavoriteHelper(myContext);
        mFavoritesDb.insertFavorite(s, n);
        mFavoritesDb.close();
    }

    public void listRecents() {
        mRecentsDb = new DBHelper(myContext);
        // Over 50 rows, deletePrevious gets the count minus 25; with 60 rows it gets 35. The
        // helper is then closed and reopened before reading again.
        if (mRecentsDb.numberOfRows() > 50) {
            mRecentsDb.deletePrevious(mRecentsDb.numberOfRows() - 25);
            mRecentsDb.close();
            mRecentsDb = new DBHelper(myContext);
        }
        String[] names = new String[mRecentsDb.numberOfRows()];
        String[] number = new String[mRecentsDb.numberOfRows()];
        int[] images = new int[mRecentsDb.numberOfRows()];
        String[] date = new String[mRecentsDb.numberOfRows()];
        String[] account = new String[mRecentsDb.numberOfRows()];
        // DATA holds name, number, call type, date and account at indexes 1 to 5.
        int[] ids = mRecentsDb.getAllRecents();
        for (int i = 0; i < mRecentsDb.numberOfRows(); i++) {
            String[] DATA = mRecentsDb.getRecentsData(ids[i]);
            names[i] = DATA[1];
            number[i] = DATA[2];
            // A type other than the four listed leaves the icon id at 0.
            if (DATA[3].equals("outgoing")) {
                images[i] = android.R.drawable.sym_call_outgoing;
            } else if (DATA[3].equals("incoming")) {
                images[i] = android.R.drawable.sym_call_incoming;
            } else if (DATA[3].equals("missed")) {
                images[i] = android.R.drawable.sym_call_missed;
            } else if (DATA[3].equals("busy")) {
                images[i] = R.drawable.sym_call_busy;
            }
            date[i] = DATA[4];
            account[i] = DATA[5];
        }
        mRecentsDb.close();

        aList = new ArrayList<HashMap<String, String>>();
        // Walks backwards so the last id read becomes the first row: ids read as a, b, c show as
        // c, b, a.
        for (int i = mRecentsDb.numberOfRows() - 1; i >= 0; i--) {

            HashMap<String, String> hm = new HashMap<String, String>();
            hm.put("contact_name", names[i]);
            hm.put("dialed_number", number[i]);
            hm.put("date", date[i]);
            hm.put("account", account[i]);
            // The drawable id is stored as text; SimpleAdapter parses a numeric string bound to an
            // ImageView as a resource id.
            hm.put("state", Integer.toString(images[i]));

            aList.add(hm);
        }
// Keys used in Hashmap

        String[] from = {"contact_name", "dialed_number", "date", "state", "account"};
        // Ids of views in recent_item
        int[] to = {R.id.contact_name, R.id.dialed_number, R.id.date, R.id.list_image, R.id.which_account};

        // Instantiating an adapter to store each items
        // R.layout.recent_item defines the layout of each item
        adapter = new SimpleAdapter(getActivity().getBaseContext(), aList, R.layout.recent_item, from, to);

        setListAdapter(adapter);
        // Registered again each time the list is rebuilt, so the context menu stays on the current
        // list view.
        registerForContextMenu(getListView());
    }

}
