/*
 * Lets the current user view and change their own profile: onCreate wires the form, then sends a
 * GET to /v1/users/ plus the user's id and fills the fields, poster and avatar from the answer.
 * Field edits go back as a JSON PUT to the same path, from sendEdit (run when the keyboard closes,
 * on back navigation and before logout) and from the save button, which also closes the screen on
 * success. Tapping either image view opens a content picker; onActivityResult copies the chosen
 * content to a cache file, decodes it, shows it and uploads it as base64 JPEG in a PUT of its own.
 * The two loadIn flags carry which view asked for the image across the picker round trip, and
 * myCalendar with birthdayKnown carries the birthday between the profile load, the date picker and
 * each save.
 */
package com.zalmetor.zalmetor;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.azimolabs.keyboardwatcher.KeyboardWatcher;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Implements the keyboard listener so that closing the soft keyboard saves the form; the watcher
 * is bound in onCreate after setContentView.
 */
public class EditProfileActivity extends AppCompatActivity implements KeyboardWatcher.OnKeyboardToggleListener {
    private MixpanelAPI mixpanel;
    private Tracker mTracker;
    private Toolbar toolbar;
    private Button save;
    private Button logoutButton;
    /**
     * Built from this context in onCreate; it supplies the id and the request header, and it is
     * updated and stored again when an avatar upload succeeds.
     */
    private User currentUser;
    /**
     * Id of currentUser; every GET and PUT in this activity targets /v1/users/ followed by this
     * value.
     */
    private String userID;
    /**
     * Profile parsed from the GET answer; only its full name and picture URL are read from it, the
     * other fields come straight from the JSON.
     */
    private User target;

    private EditText editFullname;
    private EditText editDescription;
    private EditText editLocation;
    private EditText editWebsite;
    private Spinner editGender;
    private EditText editPassword;
    private EditText editEmail;
    private EditText editBirthday;
    private EditText editPhone;
    private ImageView poster;
    private ImageView profilePicture;
    /**
     * Set by the image view tapped before the picker opens; onActivityResult reads these to choose
     * which view shows the image and which JSON key, poster or picture, carries it.
     */
    private boolean loadInposter;
    private boolean loadInProfile;
    private KeyboardWatcher keyboardWatcher;


    /**
     * One request code serves both image views; the loadIn flags, not the code, tell them apart.
     */
    private static final int PICK_PHOTO_FOR_AVATAR = 1;

    /**
     * Holds the birthday that is sent on save, once the profile load or the picker has set it
     * (birthdayKnown); until then it is today, where the picker opens, and no birthday is sent.
     */
    Calendar myCalendar = Calendar.getInstance();
    private boolean birthdayKnown;

    /**
     * Writes the picked date into myCalendar; monthOfYear is zero-based like Calendar.MONTH, so it
     * is stored unchanged. Nothing is sent here; the date goes out with the next save.
     */
    DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            birthdayKnown = true;
            updateLabel();
        }

    };

    /**
     * Order matters: setContentView must come before the findViewById calls, and the profile GET
     * is started last, so every view its callback fills already exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(getApplicationContext());
        // Mixpanel and the analytics tracker each record the same screen name every time the
        // activity is created.
        mixpanel = MixpanelAPI.getInstance(EditProfileActivity.this, getString(R.string.mix_panel_token));
        mixpanel.track("screen_self_edit");

        mTracker = ((CustomApplication) getApplication()).getDefaultTracker();
        mTracker.setScreenName("screen_self_edit");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        setContentView(R.layout.activity_edit_profile);
        currentUser = new User(this);

        // Binding here makes onKeyboardClosed fire, which calls sendEdit, so each time the
        // keyboard closes the whole form is sent.
        keyboardWatcher = KeyboardWatcher.initWith(this)
                .bindKeyboardWatcher(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        Drawable backIcon = ContextCompat.getDrawable(EditProfileActivity.this, R.drawable.back);
        toolbar.setNavigationIcon(backIcon);
        // Drawable.setTint needs API 21; on older devices the back icon keeps its own colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.getNavigationIcon().setTint(
                    ContextCompat.getColor(EditProfileActivity.this, R.color.white));
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Routes the toolbar arrow through onBackPressed so that leaving this way also
                // saves through sendEdit.
                onBackPressed();
            }
        });

        userID = currentUser.get_id();
        editFullname = (EditText) findViewById(R.id.edit_name);
        editDescription = (EditText) findViewById(R.id.edit_description);
        editLocation = (EditText) findViewById(R.id.edit_location);
        editWebsite = (EditText) findViewById(R.id.edit_website);
        editGender = (Spinner) findViewById(R.id.edit_gender);

        // The GET handler relies on this array's order: only a gender equal to index 1 changes the
        // selection, and anything else leaves index 0.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.gender_array, R.layout.spinner_gender_item);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        editGender.setAdapter(adapter);

        editEmail = (EditText) findViewById(R.id.edit_email);
        editPhone = (EditText) findViewById(R.id.edit_phone);
        editBirthday = (EditText) findViewById(R.id.edit_birthday);
        editPassword = (EditText) findViewById(R.id.edit_password);

        profilePicture = (ImageView) findViewById(R.id.profile_picture);
        poster = (ImageView) findViewById(R.id.poster);

        save = (Button) findViewById(R.id.save_edit_button);
        logoutButton = (Button) findViewById(R.id.logout_edit_button);

        editBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads year, month and day from myCalendar each time it opens, so a second tap
                // shows the date chosen by the first.
                new DatePickerDialog(EditProfileActivity.this, R.style.DatePicker, date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        loadInposter = false;
        loadInProfile = false;
        // Builds the same body as sendEdit but also closes the screen when the server answers
        // success true; on any other answer the user stays on the form with a toast.
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JsonObject json = new JsonObject();
                // An empty name is left out of the body; the other text fields are sent even when
                // empty, as empty strings.
                if (editFullname.getText().length() > 0) {
                    json.addProperty("fullname", editFullname.getText().toString());
                }
                json.addProperty("biography", editDescription.getText().toString());
                json.addProperty("location", editLocation.getText().toString());
                json.addProperty("website", editWebsite.getText().toString());
                // Sends the spinner's displayed text, the same strings the GET handler compares
                // against.
                json.addProperty("gender", editGender.getSelectedItem().toString());
                json.addProperty("email", editEmail.getText().toString());
                if (birthdayKnown) {
                    // Sent in Date.toString() form (day name, month name, time, zone name, year),
                    // not the year-first text the GET returns.
                    json.addProperty("birthday", myCalendar.getTime().toString());
                }
                json.addProperty("phone", editPhone.getText().toString());
                Log.d("SENDING", json.toString());
                // The password is added only when longer than one character, so a one-character
                // entry is dropped; it is added after the log line, so it never appears in the
                // logged body.
                if (editPassword.getText().toString().length() > 1) {
                    json.addProperty("password", editPassword.getText().toString());
                }

                Ion.with(getApplicationContext())
                        .load("PUT", getString(R.string.host) + "/v1/users/" + userID)
                        .setHeader(CustomApplication.header(currentUser))
                        .setJsonObjectBody(json)
                        .asJsonObject()
                        .setCallback(new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {
                                // Ion passes a null result together with an exception when the
                                // request or the JSON parsing fails.
                                if (result != null) {
                                    if (result.get("success").getAsBoolean()) {
                                        // finish() does not go through onBackPressed, so closing
                                        // here sends no second PUT.
                                        finish();
                                    } else {
                                        Toast.makeText(EditProfileActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                                        if (e != null) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    Toast.makeText(EditProfileActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                            }
                        });
            }
        });

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pushes the form before logout clears the session; the request header is built
                // inside sendEdit at call time, while currentUser still holds the session.
                sendEdit();
                mixpanel.track("action_self_logout");

                mTracker.send(new HitBuilders.EventBuilder()
                        .setAction("action_self_logout")
                        .build());

                currentUser.logout(getApplicationContext());
                Intent i = new Intent(EditProfileActivity.this, OnBoardingConnexion.class);
                // CLEAR_TASK with NEW_TASK removes every activity of the current task, this one
                // included, so back from the connection screen cannot return to the profile.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }
        });

        poster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is read when the picker returns. If the pick is cancelled, the flag
                // stays set until the next pick, which either image view sets anew.
                loadInposter = true;
                loadInProfile = false;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, PICK_PHOTO_FOR_AVATAR);
            }
        });

        profilePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadInProfile = true;
                loadInposter = false;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, PICK_PHOTO_FOR_AVATAR);
            }
        });

        // The GET carries a JSON body asking for the profile flavour of the user.
        JsonObject json = new JsonObject();
        json.addProperty("flavour", "profile");

        Ion.with(this)
                .load("GET", getString(R.string.host) + "/v1/users/" + userID)
                .setHeader(CustomApplication.header(currentUser))
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // A null result or success false leaves every field empty and the spinner
                        // at index 0, with no message shown.
                        if (result != null && result.get("success").getAsBoolean()) {
                            target = new User(result.get("result").getAsJsonObject());
                            Picasso.with(getApplicationContext())
                                    .load(target.getPictureUrl(getApplicationContext()))
                                    .into(profilePicture);
                            if (!result.get("result").getAsJsonObject().get("poster_url").isJsonNull()) {
                                String posterUrl = result.get("result").getAsJsonObject().get("poster_url").getAsString();
                                // A value starting with /v1/ is a path on the app's own host, so
                                // the host string is put in front; any other value is loaded as a
                                // full URL.
                                if (posterUrl.startsWith("/v1/")) {
                                    Picasso.with(getApplicationContext())
                                            .load(getString(R.string.host) + posterUrl )
                                            .into(poster);
                                } else {
                                    if (posterUrl.contains("facebook")) {
                                        Picasso.with(getApplicationContext())
                                                .load(posterUrl)
                                                .into(poster);
                                    } else {
                                        Picasso.with(getApplicationContext())
                                                .load(posterUrl)
                                                .into(poster);
                                    }
                                }
                            } else {
                                // A JSON null poster leaves the poster view without an image on a
                                // silver1 background.
                                poster.setBackgroundColor(
                                        ContextCompat.getColor(getApplicationContext(), R.color.silver1)
                                );
                            }
                            Log.d("PROFILETOEDIT", result.toString());
                            // The name is always written; biography, location and website are set
                            // only when their JSON value is not null, otherwise they keep the
                            // layout's empty text.
                            editFullname.setText(target.getFullName());
                            if (!result.get("result").getAsJsonObject().get("biography").isJsonNull()) {
                                editDescription.setText(result.get("result").getAsJsonObject().get("biography").getAsString());
                            }
                            if (!result.get("result").getAsJsonObject().get("location").isJsonNull()) {
                                editLocation.setText(result.get("result").getAsJsonObject().get("location").getAsString());
                            }
                            if (!result.get("result").getAsJsonObject().get("website").isJsonNull()) {
                                editWebsite.setText(result.get("result").getAsJsonObject().get("website").getAsString());
                            }
                            // A missing, null or other gender leaves the spinner at index 0, and
                            // the next save then sends that first entry.
                            if (result.get("result").getAsJsonObject().has("gender") &&
                                    !result.get("result").getAsJsonObject().get("gender").isJsonNull() &&
                                    result.get("result").getAsJsonObject().get("gender").getAsString().equals(getResources().getStringArray(R.array.gender_array)[1])) {
                                editGender.setSelection(1);
                            }
                            // Email, birthday and phone check has() first, so a missing key is
                            // treated like a null one.
                            if (result.get("result").getAsJsonObject().has("email") &&
                                    !result.get("result").getAsJsonObject().get("email").isJsonNull()) {
                                editEmail.setText(result.get("result").getAsJsonObject().get("email").getAsString());
                            }
                            if (result.get("result").getAsJsonObject().has("birthday") &&
                                    !result.get("result").getAsJsonObject().get("birthday").isJsonNull()) {
                                // Keeps only the text before the T of a timestamp such as
                                // year-month-dayThh:mm:ss, so the field shows year-month-day; a
                                // value without T is shown whole.
                                editBirthday.setText(result.get("result").getAsJsonObject().get("birthday").getAsString().split("T")[0]);

                                // With the "yy" pattern, lenient parsing still reads a four-digit
                                // year such as 1990. On failure no birthday is sent back.
                                DateFormat formatter = new SimpleDateFormat("yy-MM-dd");
                                try {
                                    Date date = formatter.parse(result.get("result").getAsJsonObject().get("birthday").getAsString().split("T")[0]);
                                    // Setting myCalendar here makes the picker open on the loaded
                                    // birthday and lets later saves send it back.
                                    myCalendar.setTime(date);
                                    birthdayKnown = true;
                                } catch (ParseException e1) {
                                    e1.printStackTrace();
                                }


                            }
                            if (result.get("result").getAsJsonObject().has("phone") &&
                                    !result.get("result").getAsJsonObject().get("phone").isJsonNull()) {
                                editPhone.setText(result.get("result").getAsJsonObject().get("phone").getAsString());
                            }
                            // A non-null connect_facebook hides the password field, so its text
                            // stays empty and is never added to a save.
                            if (!result.get("result").getAsJsonObject().get("connect_facebook").isJsonNull()) {
                                editPassword.setVisibility(View.GONE);
                            }
                        }
                    }
                });
    }

    /**
     * Starts the PUT and closes at once; the request is not awaited, and its failure toast may
     * show after the screen is gone.
     */
    @Override
    public void onBackPressed() {
        sendEdit();
        super.onBackPressed();
    }

    /**
     * Nothing happens when the keyboard opens; only closing it saves.
     */
    @Override
    public void onKeyboardShown(int keyboardSize) {
    }

    @Override
    public void onKeyboardClosed() {
        sendEdit();
    }

    /**
     * Builds the same body as the save button and PUTs it but never closes the screen: success is
     * silent and only a failure shows a toast. Keyboard close, back navigation and logout all call
     * it, so one visit can send several identical PUTs.
     */
    private void sendEdit() {
        Log.d("KEYBOARD", "close");
        JsonObject json = new JsonObject();
        if (editFullname.getText().length() > 0) {
            json.addProperty("fullname", editFullname.getText().toString());
        }
        json.addProperty("biography", editDescription.getText().toString());
        json.addProperty("location", editLocation.getText().toString());
        json.addProperty("website", editWebsite.getText().toString());
        json.addProperty("gender", editGender.getSelectedItem().toString());
        json.addProperty("email", editEmail.getText().toString());
        if (birthdayKnown) {
            json.addProperty("birthday", myCalendar.getTime().toString());
        }
        json.addProperty("phone", editPhone.getText().toString());
        Log.d("SENDING", json.toString());
        if (editPassword.getText().toString().length() > 1) {
            json.addProperty("password", editPassword.getText().toString());
        }

        Ion.with(getApplicationContext())
                .load("PUT", getString(R.string.host) + "/v1/users/" + userID)
                .setHeader(CustomApplication.header(currentUser))
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // A parsed answer with success true needs no action here.
                        if (result != null) {
                            if (!result.get("success").getAsBoolean()) {
                                Toast.makeText(EditProfileActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                                if (e != null) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            Toast.makeText(EditProfileActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Acts only on the picker's request code with RESULT_OK; a cancelled pick or another code does
     * nothing and leaves the flags as they were.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PICK_PHOTO_FOR_AVATAR && resultCode == RESULT_OK) {
            InputStream is = null;
            try {
                // A null intent ends the handler without any message.
                if (data != null) {
                    Log.d("DATAPATH", data.getData().toString());
                    is = getContentResolver().openInputStream(data.getData());
                    // Each pick overwrites the same tmp.jpg in the cache directory, and the bitmap
                    // is then decoded from that file.
                    File file = new File(getCacheDir(), "tmp.jpg");
                    // On a complete copy, copyInputStreamToFile closes the input stream itself.
                    copyInputStreamToFile(is, file);
                    Bitmap myBitmap = BitmapFactory.decodeFile(file.getPath());
                    // Content that is not an image leaves both views as they were.
                    if (myBitmap == null) {
                        Toast.makeText(EditProfileActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Only one flag is set, by the image view last tapped; it is cleared here.
                    if (loadInposter) {
                        // The bitmap is shown before the upload starts, so the view changes even
                        // if the PUT later fails.
                        poster.setImageBitmap(myBitmap);
                        loadInposter = false;
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // Re-encoded as JPEG at quality 70 whatever the source format, then Base64
                        // with NO_WRAP so the string has no line breaks inside the JSON value.
                        myBitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
                        String encodedString = Base64.encodeToString(baos.toByteArray(),
                                Base64.NO_WRAP);
                        Log.d("DATA", "sending");
                        JsonObject json = new JsonObject();
                        // This body holds only the poster key as a data URI; no other profile
                        // field is sent with it.
                        json.addProperty("poster", "data:image/gif;base64," +
                                encodedString);
                        Ion.with(this)
                                .load("PUT", getString(R.string.host) + "/v1/users/" + userID)
                                .setHeader(CustomApplication.header(currentUser))
                                .setJsonObjectBody(json)
                                .asJsonObject()
                                .setCallback(new FutureCallback<JsonObject>() {
                                    @Override
                                    public void onCompleted(Exception e, JsonObject result) {
                                        // The poster upload answer is only logged; no local state
                                        // changes.
                                        if (result != null) {
                                            Log.d("PosterUpload", result.toString());
                                        } else {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                    } else if (loadInProfile) {
                        profilePicture.setImageBitmap(myBitmap);
                        loadInProfile = false;
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        myBitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
                        String encodedString = Base64.encodeToString(baos.toByteArray(),
                                Base64.NO_WRAP);
                        Log.d("DATA", "sending");
                        JsonObject json = new JsonObject();
                        // Same encoding as the poster, sent alone under the picture key.
                        json.addProperty("picture", "data:image/gif;base64," +
                                encodedString);
                        Ion.with(this)
                                .load("PUT", getString(R.string.host) + "/v1/users/" + userID)
                                .setHeader(CustomApplication.header(currentUser))
                                .setJsonObjectBody(json)
                                .asJsonObject()
                                .setCallback(new FutureCallback<JsonObject>() {
                                    @Override
                                    public void onCompleted(Exception e, JsonObject result) {
                                        if (result != null) {
                                            Log.d("PictureUpload", result.toString());
                                            // On success the returned picture_url is set on
                                            // currentUser and stored with saveAsPersonnalUser.
                                            if (result.get("success").getAsBoolean()) {
                                                currentUser.setPictureUrl(
                                                        result.get("result").getAsJsonObject().get("picture_url").getAsString()
                                                );
                                                currentUser.saveAsPersonnalUser(getApplicationContext());
                                            }
                                        } else {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                    }

                }

            } catch (IOException e) {
                // If the URI cannot be opened, nothing is shown or sent and the loadIn flag stays
                // set.
                e.printStackTrace();
            }
        }
    }



    /**
     * Copies in 1024-byte chunks until read returns -1 at end of stream. Errors are printed and
     * swallowed, so the caller cannot tell a failed copy from a good one and decodes the file as
     * it stands.
     */
    private void copyInputStreamToFile(InputStream in, File file) {
        try {
            OutputStream out = new FileOutputStream(file);
            byte[] buf = new byte[1024];
            int len;
            while((len=in.read(buf))>0){
                out.write(buf,0,len);
            }
            out.close();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Shows myCalendar as zero-padded MM.dd.yyyy in the US locale, so month 3, day 7 shows as
     * 03.07 followed by the four-digit year, unlike the year-first text the profile load puts in
     * the field.
     */
    private void updateLabel() {

        String myFormat = "MM.dd.yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        editBirthday.setText(sdf.format(myCalendar.getTime()));
    }
}
