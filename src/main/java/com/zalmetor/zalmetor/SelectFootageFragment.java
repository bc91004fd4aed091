/*
 * Runs the footage-picking screen of CreateExperienceActivity. A spinner lists the sources, and
 * choosing one swaps a grid fragment for that source into R.id.select_fragment_container; the
 * screen also has a create button and a preview icon. initSpinner builds MyCustomAdapter and opens
 * either the "SELECTED" grid, when the activity's intent list holds footage, or the "VIDEO" grid.
 * useFirstItem loads a MediaStore thumbnail off the main thread for the preview and updates the
 * adapter's count label. Choosing the "GOPRO" tab registers a Wi-Fi network callback that binds
 * the process to that network, and leaving the tab or destroying the fragment unregisters it.
 */
package com.zalmetor.zalmetor;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Must be attached to a CreateExperienceActivity: onCreateView, enableButton, initSpinner and the
 * create button's listener cast getActivity() to it without a check.
 */
public class SelectFootageFragment extends Fragment {

    private View view;
    private ImageView selectedImage;
    private Spinner spinner;
    private Handler handler;
    private Runnable runnable;
    private GridSelectFootageFragment grid;
    private  Button createButton;
    private MyCustomAdapter spinnerAdapter;
    private int currentTab;
    private JsonObject params;
    private int tempo = 500;
    /**
     * Set when the storage request (code 1) is refused, so later onResume calls stop asking for it
     * again.
     */
    private boolean readIsDenied = false;
    private boolean cameraIsDenied = false;
    /**
     * Callback registered by networkProcessBinder, kept so releaseNetworkCallback can unregister
     * it; null while none is registered.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    public static SelectFootageFragment newInstance() {
        SelectFootageFragment fragment = new SelectFootageFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public SelectFootageFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Finds spinner, selectedImage and createButton before initSpinner runs, because initSpinner's
     * adapter and listener use them. It also registers this fragment with the activity and sends
     * create-button taps to the activity's createButtonListener.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_select_footage, container, false);

        spinner = (Spinner)view.findViewById(R.id.select_footage_type_spinner);
        selectedImage= (ImageView)view.findViewById(R.id.current_selection_icon);
        createButton= (Button)view.findViewById(R.id.create_video_button_v2);
        createButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                ((CreateExperienceActivity)getActivity()).createButtonListener();
            }

        });
        ((CreateExperienceActivity)getActivity()).setCurrentFragment(this);


        Log.d("SelectFootageFragment", "CREATE");

        Typeface latoBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Bold.ttf");
        Typeface latoRegular=Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Regular.ttf");
        initSpinner();

        createButton.setTypeface(latoBold);

        return view;

    }


    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Runs before super.onDestroy while getActivity() is still usable, since
        // releaseNetworkCallback reaches the ConnectivityManager through it.
        releaseNetworkCallback();
        super.onDestroy();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        Log.d("ONREQUESTPERMRESULT", "resquest code " + requestCode);
        // Code 1 is the storage request made in onResume, and code 2 records a camera refusal in
        // cameraIsDenied. On a grant, onResume is called again so its permission check, button
        // update and grid refresh run with the new access.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("ONREQUESTPERMRESULT", "GRANTED");
                    onResume();
                } else {
                    Log.d("ONREQUESTPERMRESULT", "DENIED");
                    readIsDenied = true;
                }

                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("ONREQUESTPERMRESULT", "GRANTED");
                    onResume();
                } else {
                    Log.d("ONREQUESTPERMRESULT", "DENIED");
                    cameraIsDenied = true;
                }

                break;
            }
        }
    }

    /**
     * Only enables: with 0 selected items the button keeps whatever background and state it
     * already had, and nothing here disables it.
     */
    public void enableButton()
    {
        int nbr_of_footage=((CreateExperienceActivity)getActivity()).getNumberOfFootageSelected();
        if(nbr_of_footage>0){
            createButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.radius_yellow_button_full));
            createButton.setEnabled(true);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.d("SelectFootageFragment", "RESUME"+currentTab);

        // Asks for storage read access on each resume until it is either granted or refused once;
        // the answer arrives in onRequestPermissionsResult with code 1.
        if (ContextCompat.checkSelfPermission(getActivity(),
                android.Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if(readIsDenied==false) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        1);
            }
        }

        enableButton();


        // grid is only assigned when the "GOPRO" tab is chosen, so only that grid gets resumes
        // forwarded from here.
        if(grid!=null){
            grid.onResume();
        }

    }

    /**
     * Sets up the source spinner and opens the first grid. The spinner's listener then replaces
     * the child grid on every selection and releases any Wi-Fi callback first.
     */
    private void initSpinner() {

        ArrayAdapter<CharSequence> adapter =
                ArrayAdapter.createFromResource( getActivity(), R.array.source_array,R.layout.spinner_source);
        adapter.setDropDownViewResource(R.layout.source_item);
        // The last argument is true whenever the activity has an intent footage list, even an
        // empty one, and decides whether the adapter shows the entry at position 6.
        spinnerAdapter=new MyCustomAdapter(getContext(),R.layout.source_item,R.array.source_array,(((CreateExperienceActivity)getActivity()).getFromIntent()!=null));
        spinner.setAdapter(spinnerAdapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                // A change of tab unregisters the GoPro tab's Wi-Fi callback; picking it registers one again.
                releaseNetworkCallback();
                // Positions match the adapter's drawables order: 0 video, 1 pictures, 2 camera, 3
                // "GOPRO", 4 "DROPBOX", 5 "DRIVE", 6 already selected. commitAllowingStateLoss
                // lets the commit run even after the activity has saved its state, and such a
                // change is not restored later.
                switch(position){
                    case 0:

                        getActivity().getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.select_fragment_container, VideoGridSelectFootageFragment.newInstance("VIDEO"))
                                .commitAllowingStateLoss();

                        break;
                    case 1:


                            getActivity().getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.select_fragment_container, PictureGridSelectFootageFragment.newInstance("PICTURE"))
                                .commitAllowingStateLoss();

                        break;

                    case 2:

                        // The Camera2 API exists from Lollipop (API 21), so older devices get the
                        // grid built on the older camera API.
                        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP){
                            getActivity().getSupportFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.select_fragment_container, CameraAPI1GridSelectFootageFragment.newInstance("CAMERA"))
                                    .commitAllowingStateLoss();
                        }else{
                            Log.d("CAMERACREATE", "2");
                            getActivity().getSupportFragmentManager()
                                    .beginTransaction() 
                                    .replace(R.id.select_fragment_container, CameraAPI2GridSelectFootageFragment.newInstance("CAMERA"))
                                    .commitAllowingStateLoss();


                        }


                        break;
                    case 3:

                        // Binds the process to a Wi-Fi network before the GoPro grid loads. No
                        // other tab calls networkProcessBinder(false), so the binding stays in
                        // place after leaving this tab; later networks no longer rebind it.
                        networkProcessBinder(true);

                        // Kept in grid so onResume can forward resumes to this grid.
                        grid=GridSelectFootageFragment.newInstance("GOPRO");

                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.select_fragment_container,grid)

                                .commitAllowingStateLoss();

                        break;
                    case 4:

                        getActivity().getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.select_fragment_container, DropBoxGridSelectFootageFragment.newInstance("DROPBOX"))
                                .commitAllowingStateLoss();
                        break;
                    case 5:
                        getActivity().getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.select_fragment_container, DriveGridSelectFootageFragment.newInstance("DRIVE"))
                                .commitAllowingStateLoss();


                        break;
                    case 6:
                        getActivity().getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.select_fragment_container, GridSelectFootageFragment.newInstance("SELECTED"))
                                .commitAllowingStateLoss();


                        break;
                }

                // Stored after the switch; it is read only by the log in onResume.
                currentTab=position;

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // A non-empty intent list adds the "SELECTED" grid and moves the spinner to position 6,
        // and the listener's case 6 then replaces that grid with a new one. A null list adds the
        // "VIDEO" grid, and a non-null empty list adds nothing here.
        if(  ((CreateExperienceActivity)getActivity()).getFromIntent()!=null){
            if( ((CreateExperienceActivity)getActivity()).getFromIntent().size()>0 ){

                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.select_fragment_container, GridSelectFootageFragment.newInstance("SELECTED")).commit();

                spinner.setSelection(6);

            }
        }else{
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.select_fragment_container,VideoGridSelectFootageFragment.newInstance("VIDEO"))
                    .commitAllowingStateLoss();
        }

    }

    /**
     * With true, the process is bound to each Wi-Fi network that becomes available; with false,
     * the same kind of callback instead clears any binding with bindProcessToNetwork(null).
     * Registration needs an SDK above Lollipop (API 22 or later) and the binding needs Marshmallow
     * (API 23). On API 22 the callback is registered but does nothing, and below that nothing is
     * registered.
     */
    public void networkProcessBinder(boolean toGopro) {
        if(toGopro) {
            final ConnectivityManager connection_manager = (ConnectivityManager) getActivity().getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                NetworkRequest.Builder request = new NetworkRequest.Builder();
                request
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

                // The callback is kept until the tab is left (releaseNetworkCallback).
                connection_manager.registerNetworkCallback(request.build(), networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        // das Internet über diesen Prozess (also über alle Threads) ansprechen:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // From here on every socket the process opens, on any thread, goes
                            // through this Wi-Fi network; reportNetworkConnectivity then tells the
                            // system that the active network has connectivity.
                            connection_manager.bindProcessToNetwork(network);
                            connection_manager.reportNetworkConnectivity( connection_manager.getActiveNetwork(), true);
                            Log.d("NETWORK1", connection_manager.getActiveNetworkInfo().toString());
                        }

                    }
                });



            }
        }
        else{
            final ConnectivityManager connection_manager = (ConnectivityManager) getActivity().getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                NetworkRequest.Builder request = new NetworkRequest.Builder();
                request
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

                // Also stored in networkCallback, so releaseNetworkCallback unregisters this
                // callback as well.
                connection_manager.registerNetworkCallback(request.build(), networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        // das Internet über diesen Prozess (also über alle Threads) ansprechen:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            connection_manager.bindProcessToNetwork(null);
                            connection_manager.reportNetworkConnectivity( connection_manager.getActiveNetwork(), true);
                            Log.d("NETWORK1", connection_manager.getActiveNetworkInfo().toString());
                        }

                    }
                });

            }
        }
    }

    /** Unregisters the callback that networkProcessBinder registered, if any. */
    private void releaseNetworkCallback() {
        if (networkCallback != null) {
            ((ConnectivityManager) getActivity().getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
            // Cleared so a second call, such as onDestroy after a tab change, does not unregister
            // the same callback again, which ConnectivityManager rejects with an
            // IllegalArgumentException.
            networkCallback = null;
        }
    }

    public void addRushLibrary(JsonObject in){

        Log.d("addRushLibrary", in.toString());

    }

    public void setParameter(JsonObject params){
        this.params=params;
    }


    /**
     * Updates the preview icon and the count label for num selected items. A non-null first is
     * read on a worker thread because MediaStore thumbnail lookups can block, and views are then
     * changed only on the UI thread. With no first, or no thumbnail for its type, the icon falls
     * back to the source icon at the spinner's current position; for example, position 1 shows
     * source_pictures.
     */
    public void useFirstItem(final Footage first, final int num) {

        if(first!=null) {

            new Thread(new Runnable(){
                public void run() {
                    try{
                        final Bitmap thumbnail;

                        // Only "VIDEO" and "PICTURE" items get a thumbnail, looked up with the id
                        // narrowed to int; any other type ends in the source-icon fallback.
                        if(first.getType().equals("VIDEO")){
                            thumbnail = MediaStore.Video.Thumbnails.getThumbnail(
                                    getActivity().getContentResolver(), first.getId().intValue(),
                                    MediaStore.Video.Thumbnails.MICRO_KIND, null);

                        }else if(first.getType().equals("PICTURE")){
                            thumbnail = MediaStore.Images.Thumbnails.getThumbnail(
                                    getActivity().getContentResolver(), first.getId().intValue(),
                                    MediaStore.Images.Thumbnails.MICRO_KIND, null);
                        }else{
                            thumbnail=null;
                        }




                        getActivity().runOnUiThread(new Runnable(){

                            @Override
                            public void run() {
                                if(thumbnail!=null) {
                                    selectedImage.setImageBitmap(thumbnail);
                                    selectedImage.setOnClickListener(new View.OnClickListener(){

                                        @Override
                                        public void onClick(View v) {
                                            // Tapping the thumbnail opens the spinner's dropdown,
                                            // just as tapping the spinner would.
                                            spinner.performClick();
                                        }
                                    });
                                    spinnerAdapter.setCount(num);
                                }

                                else{

                                    selectedImage.setImageResource(spinnerAdapter.drawables[spinner.getSelectedItemPosition()]);
                                    spinnerAdapter.setCount(num);


                                }
                            }
                        });


                    }
                    catch(Exception e){
                        e.printStackTrace();
                        // The fallback icon is set on the UI thread.
                        selectedImage.post(new Runnable() {
                            @Override
                            public void run() {
                                if(spinnerAdapter!=null) {
                                    selectedImage.setImageResource(spinnerAdapter.drawables[spinner.getSelectedItemPosition()]);
                                    spinnerAdapter.setCount(num);
                                }
                            }
                        });
                    }
                }

            }).start();





        }
        else{

            selectedImage.setImageResource(spinnerAdapter.drawables[spinner.getSelectedItemPosition()]);
            spinnerAdapter.setCount(num);
        }



    }

    /**
     * Opens a blocking HTTP connection and decodes the response body into a drawable, so it must
     * run off the main thread, where Android throws NetworkOnMainThreadException.
     */
    public Drawable drawableFromUrl(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.connect();
        InputStream input = connection.getInputStream();
        return new BitmapDrawable(getResources(), BitmapFactory.decodeStream(input));
    }

    public Button getCreateButton() {
        return createButton;
    }

    /**
     * Keeps fragments and titles in two lists that addFragment fills together, so one position
     * indexes the same page in both; getCount follows the fragment list.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }

    }


    /**
     * Draws each source row with its label and icon, and in the closed spinner shows a
     * footage-count label in place of the icon. The four-argument constructor calls the fragment's
     * getResources, so it can only be built while the fragment is attached.
     */
    public class MyCustomAdapter extends ArrayAdapter<String> {

        private String[] strings;
        private Context mContext;
        /**
         * Indexed by spinner position, one icon per source; useFirstItem also reads it for the
         * preview fallback.
         */
        private int[] drawables={R.drawable.source_video,R.drawable.source_pictures,R.drawable.source_camera,R.drawable.source_gopro,R.drawable.source_dropbox,R.drawable.source_google_drive,R.drawable.source_gallery};

        private boolean selected;
        private int item_id;
        /**
         * The count label of the last closed view drawn; setCount writes to it, so it stays null
         * until the spinner has drawn its closed view.
         */
        private TextView count;
        public MyCustomAdapter(Context context, int textViewResourceId,  String[] objects) {
            super(context, textViewResourceId, objects);
        }

        public MyCustomAdapter(Context context, int source_item,int source_array,boolean selected) {
            super(context, source_item,  getResources().getStringArray(source_array));
            mContext = context;
            item_id=source_item;

            strings=getResources().getStringArray(source_array);

            this.selected=selected;
        }



        @Override
        public int getCount() {
            // the last entry (already selected footage) is only shown when footage came with the intent
            if(selected==false){

                return strings.length-1;
            }else{
                return strings.length;
            }

        }

        @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent, false);
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent,true);
        }

        /**
         * closedView is true for the closed spinner view and false for dropdown rows. Each call inflates a
         * fresh row; convertView is not reused.
         */
        public View getCustomView(int position, View convertView, ViewGroup parent, boolean closedView) {

            LayoutInflater inflater = getActivity().getLayoutInflater();
            View row = inflater.inflate(item_id, parent, false);
            TextView label = (TextView) row.findViewById(R.id.source_text);
            label.setText(strings[position]);

            ImageView icon = (ImageView) row.findViewById(R.id.source_icon);
            icon.setImageResource(drawables[position]);

            // The closed view is the spinner's face, so count is pointed at this row's label, and
            // that is where later setCount calls write.
            if(closedView==true){
                icon.setVisibility(View.GONE);
                count=(TextView) row.findViewById(R.id.source_count_text);
                count.setVisibility(View.VISIBLE);

                // Drawing the camera entry as the closed view clears any thumbnail and shows the
                // camera icon as the preview.
                if(position==2){
                    selectedImage.setImageBitmap(null);
                    selectedImage.setImageDrawable(ContextCompat.getDrawable(mContext,drawables[position]));
                }

            }
            else{
                icon.setVisibility(View.VISIBLE);
                ((TextView) row.findViewById(R.id.source_count_text)).setVisibility(View.GONE);
            }


            // A Typeface is created from the assets again for every row drawn.
            Typeface latoBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Bold.ttf");
            label.setTypeface(latoBold);


            return row;
        }

        /**
         * A num above 0 shows, for example, 3 as "3 footage"; 0 or less hides the label if one
         * exists.
         */
        public void setCount(int num) {

            if(num>0){

                count.setText(Integer.toString(num)+" footage");
                count.setVisibility(View.VISIBLE);
            }else{
                if(count!=null) {
                    count.setVisibility(View.GONE);
                }
            }
        }
    }
}
