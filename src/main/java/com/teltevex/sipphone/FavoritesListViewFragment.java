/*
 * Shows saved favorites as a list sorted by name. Tapping a row dials it, a long-press menu
 * deletes it, and a dialog with name and number fields adds a new one. The host activity must
 * implement OnLineSelectedFavoriteListener; taps and the dialog's browse button are forwarded to
 * it. Storage goes through DBFavoriteHelper, and after every change listfavorites rebuilds aList
 * and a new SimpleAdapter over it, so aList always backs the visible rows. onActivityCreated
 * creates the helper and wires the add button, so it must run before listfavorites.
 */
package com.teltevex.sipphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavoritesListViewFragment extends ListFragment {
    SimpleAdapter adapter;
    Context myContext;
    private OnLineSelectedFavoriteListener myOnLineSelectedFavoriteListener;

    private DBFavoriteHelper mFavoriteDb;

    /**
     * Each map holds "contact_name" and "dialed_number". Its order is the order of the displayed
     * rows, which the context-menu delete relies on.
     */
    List<HashMap<String, String>> aList;

    /**
     * Callbacks to the host activity: one for dialing a chosen favorite, one for switching to a
     * contact picker from the add dialog.
     */
    public static interface OnLineSelectedFavoriteListener {
        public void onFavoriteSelected(String title);

        public void onChooseFromContactsSelected();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.favorite_view, container, false);
        // The context comes from SipPhone rather than the activity; it is used later for the
        // database helper and for building the add dialog.
        myContext = SipPhone.getContext();
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Casting here makes a host without the interface fail as soon as it attaches, with a
            // readable message, rather than on the first tap.
            myOnLineSelectedFavoriteListener = (OnLineSelectedFavoriteListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnLineSelectedFavoriteListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mFavoriteDb = new DBFavoriteHelper(myContext);

        // The add button belongs to the activity's layout, not this fragment's view, so it is
        // looked up through getActivity().
        FloatingActionButton fabKey = getActivity().findViewById(R.id.key_add_favorite);

        fabKey.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addFavorite();
            }
        });
        listfavorites();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        HashMap<String, String> hmap = (HashMap<String, String>) l.getItemAtPosition(position);
        // Only the number is handed to the host; the contact name is not passed on.
        String dialedNumber = hmap.get("dialed_number");
        myOnLineSelectedFavoriteListener.onFavoriteSelected(dialedNumber);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Inflated only for the ListView that listfavorites registers for context menus.
        if (v.getId() == android.R.id.list) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.menu_favorites, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.menu_favorite_delete:
                // info.position indexes aList directly; this holds because the adapter is built
                // over that same list in the same order.
                HashMap<String, String> hmap = aList.get(info.position);
                String hmap_number = hmap.get("dialed_number");
                String hmap_name = hmap.get("contact_name");
                mFavoriteDb = new DBFavoriteHelper(myContext);
                // Deletion is keyed on both name and number. The list is then rebuilt so the
                // removed row disappears.
                mFavoriteDb.deleteFavorite(hmap_name, hmap_number);
                listfavorites();
                adapter.notifyDataSetChanged();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }


    public void listfavorites() {
        // Both arrays are sized from the current row count. Each id from getAllFavorites is then
        // resolved in turn, and fields 1 and 2 of each record are used as name and number.
        String[] favorite_names = new String[mFavoriteDb.numberOfRows()];
        String[] favorite_numbers = new String[mFavoriteDb.numberOfRows()];
        int[] arrayId = mFavoriteDb.getAllFavorites();

        for (int i = 0; i < mFavoriteDb.numberOfRows(); i++) {
            String[] contactsData = mFavoriteDb.getFavoritesData(arrayId[i]);
            favorite_names[i] = contactsData[1];
            favorite_numbers[i] = contactsData[2];
        }

        //make sure database closed after query
        mFavoriteDb.close();
        //Initiate the list and add the item to list
        aList = new ArrayList<HashMap<String, String>>();

        // Filled from last to first, so before sorting the list runs in reverse of the id order.
        // Collections.sort is stable, so favorites with equal names keep this reversed order.
        for (int i = mFavoriteDb.numberOfRows()-1; i >= 0; i--) {
            HashMap<String, String> hm = new HashMap<String, String>();
            hm.put("contact_name", favorite_names[i]);
            hm.put("dialed_number", favorite_numbers[i]);
            aList.add(hm);
        }
        // Define comparator and sort ArrayList by contact name
        Comparator comparator = new Comparator<Map<String, String>>() {
            @Override
            public int compare(Map<String, String> lhs, Map<String, String> rhs) {
                String strA = lhs.get("contact_name");
                String strB = rhs.get("contact_name");
                // String.compareTo is case-sensitive: uppercase sorts before lowercase, so "Zoe"
                // comes before "adam".
                return strA.compareTo(strB);
            }
        };
        Collections.sort(aList, comparator);

        String[] from = {"contact_name", "dialed_number"};
        int[] to = {R.id.contact_name, R.id.contact_number};
        // The from and to arrays pair by position, so contact_name fills R.id.contact_name and
        // dialed_number fills R.id.contact_number in each favorite_item row.
        adapter = new SimpleAdapter(getActivity().getBaseContext(), aList, R.layout.favorite_item, from, to);
        setListAdapter(adapter);
        // Registering the list enables the long-press menu built in onCreateContextMenu.
        registerForContextMenu(getListView());
    }

    public void addFavorite() {
        final LayoutInflater inflater = LayoutInflater.from(myContext);
        final View addFavoriteView = inflater.inflate(R.layout.add_favorite_view, null);
        final EditText favoriteName = addFavoriteView.findViewById(R.id.add_favorite_name);
        final EditText favoriteNumber = addFavoriteView.findViewById(R.id.add_favorite_number);
        final AlertDialog myBuilder = new AlertDialog.Builder(myContext).setView(addFavoriteView)
                .setTitle(getString(R.string.add_favorite_title))
                .setPositiveButton(getString(R.string.add_favorite_add_button), null)
                .setNeutralButton(getString(R.string.action_browse), null)
                .setNegativeButton(getString(R.string.add_favorite_cancel_button), null)
                .create();
        // The button handlers are set in onShow because the buttons exist only once the dialog is
        // shown. Replacing the positive button's listener also removes its default close-on-click,
        // so the dialog stays open while a field is empty. The negative button keeps its default
        // behavior and simply dismisses.
        myBuilder.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = myBuilder.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String name = ((EditText) addFavoriteView.findViewById(R.id.add_favorite_name)).getText().toString();
                        String number = ((EditText) addFavoriteView.findViewById(R.id.add_favorite_number)).getText().toString();
                        View focusView = null;
                        boolean cancel = false;

                        // Both fields are checked. When both are empty, both show errors and focus
                        // lands on the number field, since it is checked last.
                        if (name.isEmpty()) {
                            favoriteName.setError(getString(R.string.error_field_required_favorite_name));
                            focusView = favoriteName;
                            cancel = true;
                        }
                        if (number.isEmpty()) {
                            favoriteNumber.setError(getString(R.string.error_field_required_favorite_number));
                            focusView = favoriteNumber;
                            cancel = true;
                        }
                        if (cancel) {
                            focusView.requestFocus();
                        } else {
                            mFavoriteDb.insertFavorite(name, number);
                            Toast.makeText(getActivity(), name + getString(R.string.add_favorite_success), Toast.LENGTH_LONG).show();
                            mFavoriteDb.close();
                            // The dialog has to be closed explicitly here. The list is then
                            // rebuilt so the new entry appears in its sorted position.
                            myBuilder.cancel();
                            listfavorites();
                            adapter.notifyDataSetChanged();
                        }
                    }
                });

                button = myBuilder.getButton(AlertDialog.BUTTON_NEUTRAL);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        myBuilder.cancel();
                        // The dialog is closed before handing over to the host, so the contact
                        // picker is not shown beneath it.
                        myOnLineSelectedFavoriteListener.onChooseFromContactsSelected();
                    }
                });
            }
        });
        myBuilder.show();
    }
}
