/*
 * Lists BLF entries as string maps keyed by "dialed_number" and "contact_name", passes a tapped
 * number to the host activity, and deletes entries through a context menu. onAttach captures the
 * host as the listener, and onCreateView stores the context that the delete path uses, so both
 * must run before any clicks or menu picks.
 */
package com.teltevex.sipphone;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.fragment.app.ListFragment;

import java.util.HashMap;
import java.util.List;

public class BLFListViewFragment extends ListFragment {

    private OnLineSelectedBLFListener myOnLineSelectedBLFListener;
    private DBBLFHelper mBLFDb;
    SimpleAdapter adapter;
    List<HashMap<String, String>> aList;
    Context myContext;

    public interface OnLineSelectedBLFListener
    {
        public void onBLFSelected(String item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        
        View v = inflater.inflate(R.layout.blf_view, container, false);
        myContext = getActivity().getApplication().getApplicationContext();
        return v;
    }
    
    
    @Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		try {
			// A host that does not implement the interface fails here, with the activity named in
			// the message, rather than at the first tap.
			myOnLineSelectedBLFListener = (OnLineSelectedBLFListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnLineSelectedBLFListener");
		} 
	}

    
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
       
	}

	@Override
    public void onListItemClick (ListView l, View v, int position, long id)
	{
    	super.onListItemClick(l, v, position, id);
        // A row without "dialed_number" passes null to the listener.
        HashMap<String, String> item = (HashMap) l.getItemAtPosition(position);
        String number = item.get("dialed_number");
        
        myOnLineSelectedBLFListener.onBLFSelected( number );
        
    }
	
	

	 @Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// Only the list view itself gets the menu_recent menu.
		if ( v.getId() == android.R.id.list ) {
			getActivity().getMenuInflater()
			    .inflate(R.menu.menu_recent, menu);
		}
		
	
	}


	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		boolean ret = true;
		
		switch (item.getItemId()) 
		{
		case R.id.menu_favorite_delete:
				
			// info.position indexes aList directly, so aList must hold rows in the order the
			// adapter shows them.
			HashMap<String, String> currentItem = aList.get( info.position );
			String number = currentItem.get("dialed_number");
			String name = currentItem.get("contact_name");
			
			mBLFDb = new DBBLFHelper(myContext);
			
			// A new helper is opened on each delete, and every row whose name and number both
			// match is removed.
			mBLFDb.deleteBLF(name, number);
			adapter.notifyDataSetChanged();
			break;
		default:
			ret = super.onContextItemSelected(item);
		}
		return ret;
		
	}



	
}
