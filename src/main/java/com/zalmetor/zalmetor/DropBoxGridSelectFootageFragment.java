/*
 * Lets the user pick footage from a Dropbox account in the shared footage grid. When the
 * fragment's content is DROPBOX, onCreateView reads the access token kept in the "dropbox"
 * preferences. With none, it shows the connect button; with one, it builds a client and lists
 * files at once. listDropbox searches the account on a background thread and builds one Footage
 * per match, with a temporary link and a thumbnail. It then hands the list to the grid adapter on
 * the UI thread. onResume starts the same listing when a token first appears during resume.
 */
package com.zalmetor.zalmetor;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.SearchMatch;
import com.dropbox.core.v2.files.SearchResult;
import com.dropbox.core.v2.files.ThumbnailErrorException;

public class DropBoxGridSelectFootageFragment extends GridSelectFootageFragment {

    public static DropBoxGridSelectFootageFragment newInstance(String param1) {
        DropBoxGridSelectFootageFragment fragment = new DropBoxGridSelectFootageFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        fragment.setArguments(args);
        // Each new fragment starts outside the add flow; nothing else in this class sets the flag
        // again.
        fragment.isInAddDriveProcess = false;
        return fragment;

    }

    public DropBoxGridSelectFootageFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        Cursor cc = null ;

        useFirstItemInselectFootageFragment();
        Log.d("CONTENT", content);
        if (content.equals("DROPBOX")) {
            source = "dropbox";
            loading.setVisibility(View.GONE);
            // The button is looked up only for the Dropbox source, so onResume can hide it later
            // in the connect flow.
            dropboxButton = (Button) view.findViewById(R.id.add_dropbox_account);
            textDropbox1.setVisibility(View.VISIBLE);
            textDropbox2.setVisibility(View.VISIBLE);
            // The same preference file and key must be used wherever the Dropbox token is stored,
            // or a saved login is not found here.
            prefs = getActivity().getSharedPreferences("dropbox", Context.MODE_PRIVATE);
            accessToken = prefs.getString("dropbox-access-token", null);
            // With no saved token, the button starts the Dropbox OAuth flow. The base class keeps the
            // token it hands back (onResume), and the list loads then.
            if (accessToken == null) {
                dropboxButton.setVisibility(View.VISIBLE);
                grid_select_footage_fragment_root.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.gainsboro));

                dropboxButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Auth.startOAuth2Authentication(getActivity(), getString(R.string.dropbox_app_key));

                    }
                });
            }
            else {
                // The app key doubles as the client identifier in the request config; the client
                // is kept in a shared field that listDropbox reads.
                DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder(getString(R.string.dropbox_app_key))
                        .build();
                sDbxClient = new DbxClientV2(requestConfig, accessToken);
                listDropbox();
            }
        }
        initLocalGridFiles(cc);
        return view;
    }

    /**
     * Lists the account's .mp4 files with the client made from the kept token: on a later visit, or
     * as soon as the Dropbox login hands the token back (onResume).
     */
    private void listDropbox() {
        loading.setVisibility(View.VISIBLE);
        textDropbox1.setVisibility(View.GONE);
        textDropbox2.setVisibility(View.GONE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on a worker thread because every Dropbox call here blocks on the
                    // network.
                    SearchResult result = sDbxClient.files().search("", ".mp4");
                    for (SearchMatch match : result.getMatches()) {
                        try {
                            // Each match costs two more requests, one for a temporary link and one
                            // for a thumbnail. A thumbnail error skips only that file. Any other
                            // Dropbox error leaves the loop and ends the whole listing in the
                            // outer catch.
                            footages.add(new Footage(content, match.getMetadata().getPathLower(), sDbxClient.files().getTemporaryLink(match.getMetadata().getPathLower()).getLink(),  sDbxClient.files().getThumbnail(match.getMetadata().getPathLower())));
                        } catch (ThumbnailErrorException e) {
                            e.printStackTrace();
                        }
                    }
                    // The fragment may have been detached while the thread ran. In that case the
                    // collected list is not shown and no UI is touched.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("DROPBOX UPDATE", "run: ");
                                gridFootageAdapter.setmDataset(footages);
                                gridFootageAdapter.notifyDataSetChanged();
                                loading.setVisibility(View.GONE);
                                useFirstItemInselectFootageFragment();
                                sendToMixPanel();
                            }
                        });
                    }

                } catch (DbxException e) {
                    e.printStackTrace();
                    // The search or a link failed (an expired token, no network): the user is told.
                    final Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loading.setVisibility(View.GONE);
                                Toast.makeText(activity, "Something went wrong", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        }).start();
    }

    @Override
    public void onResume() {
        // The token must be read before super.onResume, since that call may store the token the
        // login returned. For example, null before and a value after means the login just
        // finished, so the button is hidden and files are listed. A token already present before
        // resume does nothing here, because onCreateView has already started the listing.
        boolean connecting = accessToken == null;
        super.onResume();
        if (connecting && accessToken != null) {
            dropboxButton.setVisibility(View.GONE);
            listDropbox();
        }
    }
}
