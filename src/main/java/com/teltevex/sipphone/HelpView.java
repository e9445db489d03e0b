package com.teltevex.sipphone;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * The help screen opened from the Help menu item: a few lines on the tabs, the account screen and
 * the call screen, and the wiki link.
 */
public class HelpView extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.help_view, container, false);
        TextView wikiUrl = view.findViewById(R.id.helpWikiUrl);
        wikiUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // url_wiki holds the address without its scheme, as in SipPhone.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + getString(R.string.url_wiki))));
            }
        });
        return view;
    }
}
