package com.teltevex.sipphone;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import java.io.File;

/**
 * Lists the files in Teltevex/CallRecords on external storage; a tap plays a file and the
 * long-press menu emails or deletes it.
 */
public class RecordView extends ListFragment {
    ArrayAdapter<String> adapter;
    /**
     * Filled by listRecords; it is null when the directory cannot be listed, and then no rows are
     * shown.
     */
    public File[] files;
    Context myContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Reset the VM policy so file:// URIs can be handed to other apps
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        final View v = inflater.inflate(
                R.layout.record_view, container, false);
        myContext = getActivity().getApplication().getApplicationContext();
        listRecords();
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        registerForContextMenu(getListView());
    }

    @Override
    public void onListItemClick(ListView l, View view, int position, long id) {
        super.onListItemClick(l, view, position, id);
        playRecord(position);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (view.getId() == android.R.id.list) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.menu_records, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.menu_record_email:
                attachEmail(info.position);
                return true;
            case R.id.menu_record_delete:
                deleteRecord(info.position);
                listRecords();
                adapter.notifyDataSetChanged();
                return true;
            default:
                return super.onContextItemSelected(item);
        }

    }

    public void listRecords() {
        String path = Environment.getExternalStorageDirectory().toString() + "/Teltevex/CallRecords";
        File[] files = new File(path).listFiles();
        this.files = files;
        // A null listing returns before any adapter is set, so the list stays empty and no
        // position can reach files.
        if (files == null) return;
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            names[i] = files[i].getName();
        }
        // The subclass only overrides getView to draw each file name in blue on the stock one-line
        // row.
        adapter = new ArrayAdapter<String>(myContext, android.R.layout.simple_list_item_1, android.R.id.text1, names) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                TextView textView = view.findViewById(android.R.id.text1);
                textView.setTextColor(Color.BLUE);

                return view;
            }
        };

        setListAdapter(adapter);

    }

    public void playRecord(int id) {
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        // The list position is the index into files from the last listRecords call.
        File file = files[id];
        intent.setDataAndType(Uri.fromFile(file), "audio/*");
        startActivity(intent);
    }

    public void attachEmail(int id) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("audio/*");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.menu_record_email_subject));
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.menu_record_email_text));
        Uri uri = Uri.fromFile(files[id]);
        File file = new File(uri.getPath());
        // The division is done on whole numbers before the cast, so the size is in whole
        // megabytes: a 6.5 MB file gives 6.0 and shows the toast, a 5.9 MB file gives 5.0 and does
        // not. The send goes ahead either way.
        double fileSize = (double) (file.length() / (1024 * 1024));
        if (fileSize > 5.0) {
            Toast.makeText(myContext, fileSize + "MB: " + getString(R.string.notify_share_file_size), Toast.LENGTH_LONG).show();
        }
        emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
        // The chooser lets the user pick the app that receives the recording as EXTRA_STREAM.
        startActivity(Intent.createChooser(emailIntent, getString(R.string.menu_record_email_send_title)));
    }

    public void deleteRecord(int id) {
        // Indexes the files from the latest listing; onContextItemSelected rebuilds the list right
        // after, so positions line up again.
        File file = files[id];
        file.delete();
    }
}
