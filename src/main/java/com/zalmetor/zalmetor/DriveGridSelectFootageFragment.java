package com.zalmetor.zalmetor;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Fragment that fills the footage grid from the user's Google Drive once an account is chosen and
 * Drive is reachable. It only acts when content is "DRIVE"; otherwise it just shows the local grid
 * set up by the base fragment.
 */
public class DriveGridSelectFootageFragment extends GridSelectFootageFragment {

    private GoogleAccountCredential mCredential;
    /**
     * Application preferences for retrieving the last logged in Google Accounts name.
     */
    private static final String PREF_ACCOUNT_NAME = "accountName";
    /**
     * The full drive scope is requested, so the chosen account is asked for read and write access
     * to all of its files, not just files this app created.
     */
    public static final String[] SCOPES = { "https://www.googleapis.com/auth/drive" };

    private ConstraintLayout signAsLayout;
    private TextView signAsAccount;
    private TextView signAsTitle;
    private Button signOutButton;

    public static DriveGridSelectFootageFragment newInstance(String param1) {
        DriveGridSelectFootageFragment fragment = new DriveGridSelectFootageFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        fragment.setArguments(args);
        // Starts false so onResume does not query Drive until the user taps the add button or an
        // account is already saved.
        fragment.isInAddDriveProcess = false;
        return fragment;
    }


    public DriveGridSelectFootageFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        Cursor cc = null ;

        useFirstItemInselectFootageFragment();
        Log.d("CONTENT", content);
        if (content.equals("DRIVE")) {
            source = "gdrive";
            loading.setVisibility(View.GONE);

            // Initialize credentials and service object.
            mCredential = GoogleAccountCredential.usingOAuth2(
                    getActivity(), Arrays.asList(SCOPES))
                    .setBackOff(new ExponentialBackOff());


            // The add button also serves after a sign-out, which shows it again.
            addDriveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    isInAddDriveProcess = true;
                    getResultsFromApi();
                }
            });
            // A saved account name decides whether the user sees the add-Drive prompt or goes
            // straight to fetching. Sign-out writes null back under this key, so that brings the
            // prompt back.
            if (getActivity().getPreferences(Context.MODE_PRIVATE).getString(PREF_ACCOUNT_NAME, null) == null) {
                addDriveButton.setVisibility(View.VISIBLE);
                grid_select_footage_fragment_root.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.gainsboro));
                text1.setVisibility(View.VISIBLE);
                text2.setVisibility(View.VISIBLE);
            } else {
                getResultsFromApi();
            }
        }

        initLocalGridFiles(cc);
        signAsLayout = (ConstraintLayout) view.findViewById(R.id.sign_as_layout);
        signOutButton = (Button) view.findViewById(R.id.sign_out);
        signAsAccount = (TextView) view.findViewById(R.id.account_name);
        signAsTitle = (TextView) view.findViewById(R.id.sign_as_title);

        Typeface boldFont = Typeface.createFromAsset(getActivity().getAssets(),"fonts/Lato-Bold.ttf");
        Typeface regularFont = Typeface.createFromAsset(getActivity().getAssets(),"fonts/Lato-Regular.ttf");

        signAsTitle.setTypeface(boldFont);
        signAsAccount.setTypeface(regularFont);
        signOutButton.setTypeface(boldFont);

        signOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences settings =
                        getActivity().getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // Writing null removes the saved account, so the next onCreateView shows the add
                // button again.
                editor.putString(PREF_ACCOUNT_NAME, null);
                editor.apply();
                mCredential.setSelectedAccountName(null);
                // A new credential is built so that nothing from the signed-out account carries
                // over to the next sign-in.
                mCredential = GoogleAccountCredential.usingOAuth2(
                        getActivity(), Arrays.asList(SCOPES))
                        .setBackOff(new ExponentialBackOff());
                footages.clear();
                accountPicking = false;
                isInAddDriveProcess = false;

                ((CreateExperienceActivity) getActivity()).setDriveFilesList(null);

                gridFootageAdapter.notifyDataSetChanged();

                addDriveButton.setVisibility(View.VISIBLE);
                text1.setVisibility(View.VISIBLE);
                text2.setVisibility(View.VISIBLE);

                signAsLayout.setVisibility(View.GONE);
                // Calling onResume directly re-runs its check. With isInAddDriveProcess now false
                // it does nothing, so no account picker opens right after signing out.
                onResume();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming during the add flow lets the chain go on after the permission or account
        // dialogs return.
        if (content.equals("DRIVE") && isInAddDriveProcess) {
            getResultsFromApi();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            // 1000 is the account picker request sent from chooseAccount. The chosen name is saved
            // before fetching, so later launches skip the picker.
            case REQUEST_ACCOUNT_PICKER:
                // The picker has closed. If the user backed out of it, the add flow ends (onResume
                // does not reopen it) and the add button opens it again.
                accountPicking = false;
                isInAddDriveProcess = false;
                if (resultCode == Activity.RESULT_OK
                        && data != null
                        && data.getExtras() != null) {
                    String accountName =
                            data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        SharedPreferences settings =
                                getActivity().getPreferences(Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString(PREF_ACCOUNT_NAME, accountName);
                        editor.apply();
                        mCredential.setSelectedAccountName(accountName);
                        getResultsFromApi();
                    }
                }
                break;
            // 1001 comes back from the Drive auth consent screen started in onCancelled.
            case REQUEST_AUTHORIZATION:
                if (resultCode == Activity.RESULT_OK) {
                    getResultsFromApi();
                }
                break;
            // 1002 comes back from the Play Services error dialog.
            case REQUEST_GOOGLE_PLAY_SERVICES:
                if (resultCode == Activity.RESULT_OK) {
                    getResultsFromApi();
                }
                break;
        }

    }

    /**
     * Attempt to call the API, after verifying that all the preconditions are
     * satisfied. The preconditions are: Google Play Services installed, an
     * account was selected and the device currently has online access. If any
     * of the preconditions are not satisfied, the app will prompt the user as
     * appropriate.
     */
    private void getResultsFromApi() {
        // The checks run in a fixed order: Play Services, then account, then network. Each failed
        // step prompts the user and returns, and its result callback calls this method again.
        if (! isGooglePlayServicesAvailable()) {
            acquireGooglePlayServices();
        } else if (mCredential.getSelectedAccountName() == null) {
            chooseAccount();
        } else if (! isDeviceOnline()) {
            // When offline, the method only logs and the UI stays as it was. Nothing retries on
            // its own.
            Log.d("DEBUG", "No network connection available.");
        } else {
            ((CreateExperienceActivity) getActivity()).setDriveCredential(mCredential);
            addDriveButton.setVisibility(View.GONE);
            grid_select_footage_fragment_root.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            text1.setVisibility(View.GONE);
            text2.setVisibility(View.GONE);
            loading.setVisibility(View.VISIBLE);
            // The activity keeps the Drive list, so recreating this fragment shows the cached
            // files without a new request.
            if (((CreateExperienceActivity) getActivity()).getDriveFilesList() != null) {
                footages.clear();
                gridFootageAdapter.setmDataset(footages);
                gridFootageAdapter.notifyDataSetChanged();
                // footages now refers to the activity's list itself, so later clear() calls on
                // footages also empty the activity's cache.
                footages =((CreateExperienceActivity) getActivity()).getDriveFilesList();
                for (int i =0; i < footages.size(); i++) {
                    gridFootageAdapter.add(footages.get(i));
                }
                gridFootageAdapter.notifyDataSetChanged();
                loading.setVisibility(View.GONE);
            } else if (footages.size() == 0) {
                new MakeRequestTask(mCredential).execute();
            }
        }
    }


    /**
     * Checks whether the device currently has a network connection.
     * @return true if the device has a network connection, false otherwise.
     */
    private boolean isDeviceOnline() {
        // getActiveNetworkInfo returns null when there is no default network, so that case counts
        // as offline.
        ConnectivityManager connMgr =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Check that Google Play services APK is installed and up to date.
     * @return true if Google Play Services is available and up to
     *     date on this device; false otherwise.
     */
    private boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(getActivity());
        return connectionStatusCode == ConnectionResult.SUCCESS;
    }

    /**
     * Attempt to resolve a missing, out-of-date, invalid or disabled Google
     * Play Services installation via a user dialog, if possible.
     */
    private void acquireGooglePlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(getActivity());
        // Errors the user cannot resolve get no dialog, so the fetch just stops without feedback.
        if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
        }
    }


    /**
     * Display an error dialog showing that Google Play Services is missing
     * or out of date.
     * @param connectionStatusCode code describing the presence (or lack of)
     *     Google Play Services on this device.
     */
    void showGooglePlayServicesAvailabilityErrorDialog(int connectionStatusCode) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // The result of this dialog comes back through onActivityResult with code 1002.
        Dialog dialog = apiAvailability.getErrorDialog(
                getActivity(),
                connectionStatusCode,
                REQUEST_GOOGLE_PLAY_SERVICES);
        dialog.show();
    }


    /**
     * Attempts to set the account used with the API credentials. If an account
     * name was previously saved it will use that one; otherwise an account
     * picker dialog will be shown to the user. Note that the setting the
     * account to use with the credentials object requires the app to have the
     * GET_ACCOUNTS permission, which is requested here if it is not already
     * present. The AfterPermissionGranted annotation indicates that this
     * function will be rerun automatically whenever the GET_ACCOUNTS permission
     * is granted.
     */
    @AfterPermissionGranted(REQUEST_PERMISSION_GET_ACCOUNTS)
    private void chooseAccount() {
        if (EasyPermissions.hasPermissions(
                getActivity(), Manifest.permission.GET_ACCOUNTS)) {
            String accountName = getActivity().getPreferences(Context.MODE_PRIVATE)
                    .getString(PREF_ACCOUNT_NAME, null);
            if (accountName != null) {
                mCredential.setSelectedAccountName(accountName);
                getResultsFromApi();
            } else if (!accountPicking) {
                // Start a dialog from which the user can choose an account
                accountPicking = true;
                startActivityForResult(
                        mCredential.newChooseAccountIntent(),
                        REQUEST_ACCOUNT_PICKER);
            }
        } else {
            Log.d("HERE", "1");
            SharedPreferences sharedPref = getActivity().getSharedPreferences("FIRST-LAUNCH",Context.MODE_PRIVATE);
            // firstAsk is true only the first time this is asked. The flag is cleared at once with
            // a synchronous commit, so the next ask sees false.
            boolean firstAsk = sharedPref.getBoolean("driveAsked", true);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("driveAsked", false);
            editor.commit();
            // The rationale being false after an earlier ask means the user chose "don't ask
            // again". The system dialog would not appear, so the user is sent to settings instead.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this.getActivity(),
                    Manifest.permission.GET_ACCOUNTS) && !firstAsk) {
                Log.d("HERE", "2");
                Toast.makeText(getActivity(), "We need contacts permission to reach your google drive account please go to settings and give us this authorization.", Toast.LENGTH_SHORT).show();
            } else {
                // Request the GET_ACCOUNTS permission via a user dialog
                    EasyPermissions.requestPermissions(
                            this,
                            "This app needs to access your Google account (via Contacts).",
                            REQUEST_PERMISSION_GET_ACCOUNTS,
                            Manifest.permission.GET_ACCOUNTS);
            }
        }
    }


    /**
     * An asynchronous task that handles the Drive API call.
     * Placing the API calls in their own task ensures the UI stays responsive.
     */
    private class MakeRequestTask extends AsyncTask<Void, Void, List<String>> {
        private Drive mService = null;
        private Exception mLastError = null;

        public MakeRequestTask(GoogleAccountCredential credential) {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            mService = new com.google.api.services.drive.Drive.Builder(
                    transport, jsonFactory, credential)
                    .setApplicationName("Zalmetor")
                    .build();

        }

        /**
         * Background task to call Drive API.
         * @param params no parameters needed for this task.
         */
        @Override
        protected List<String> doInBackground(Void... params) {
            try {
                return getDataFromApi();

            } catch (Exception e) {
                mLastError = e;
                // Cancelling sends control to onCancelled instead of onPostExecute, so
                // onPostExecute never receives the null.
                cancel(true);
                return null;
            }
        }

        /**
         * Fetch a list of file IDs from the user's Drive.
         * @return List of Strings describing files, or an empty list if no files
         *         found.
         * @throws IOException
         */
        private List<String> getDataFromApi() throws IOException {
            List<String> fileInfo = new ArrayList<String>();
            Log.d("DRVE", "getDataFromApi");
            // The query uses the "title" and "items" field names of the Drive v2 API. It only
            // finds names containing ".MP4", and the API decides whether case is ignored.
            FileList result = mService.files().list()
                    .setQ("title contains '.MP4'")
                    .execute();

            Log.d("DRVE", "getDataFromApi2");
            List<File> files = result.getItems();
            if (files != null) {
                Log.d("DRVE", "getDataFromApi3 ");
                for (File file : files) {
                    Log.d("DRVE", "getDataFromApi4 " + file.toString());
                    if (file.getVideoMediaMetadata() != null) {
                        fileInfo.add(String.format("%s %s %s %s \n", file.getId(), file.getThumbnailLink(), file.getVideoMediaMetadata().getDurationMillis().toString(), file.getAlternateLink()));
                    } else {
                        // Without video metadata the duration field is empty, so the text holds
                        // two spaces in a row there. Splitting on spaces then gives an empty
                        // string at index 2.
                        fileInfo.add(String.format("%s %s %s %s \n", file.getId(), file.getThumbnailLink(), "", file.getAlternateLink()));

                    }
                }
            }
            return fileInfo;
        }


        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(List<String> output) {
            // The user may have left the Drive source while the list loaded.
            if (getActivity() == null)
                return;
            footages.clear();
            Log.d("DRIVERESPONSE", String.valueOf(output.size()));
            for (String s : output) {
                Log.d("DRIVEPOST", s);
                // rs[3] keeps the trailing "\n", because split only breaks on spaces.
                String rs[] = s.split(" ");
                // Fields are reordered for Footage: thumbnail, content, duration and link come
                // first, and the id comes last.
                footages.add(new Footage(1, rs[1], content, rs[2], rs[3], rs[0]));
            }
            ((CreateExperienceActivity) getActivity()).setDriveFilesList(footages);
            gridFootageAdapter.setmDataset(footages);
            gridFootageAdapter.notifyDataSetChanged();

            signAsLayout.setVisibility(View.VISIBLE);
            signAsAccount.setText(mCredential.getSelectedAccountName());
            useFirstItemInselectFootageFragment();
            loading.setVisibility(View.GONE);
            sendToMixPanel();
        }

        @Override
        protected void onCancelled() {
            if (mLastError != null && getActivity() != null) {
                // Only these two errors get a recovery step. Any other error stops the loading
                // indicator and is told in a toast.
                if (mLastError instanceof GooglePlayServicesAvailabilityIOException) {
                    showGooglePlayServicesAvailabilityErrorDialog(
                            ((GooglePlayServicesAvailabilityIOException) mLastError)
                                    .getConnectionStatusCode());
                } else if (mLastError instanceof UserRecoverableAuthIOException) {
                    // The consent result comes back as 1001, and that code fetches again.
                    startActivityForResult(
                            ((UserRecoverableAuthIOException) mLastError).getIntent(),
                            REQUEST_AUTHORIZATION);
                } else {
                    loading.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
