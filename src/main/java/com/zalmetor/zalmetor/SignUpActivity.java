/*
 * Runs the sign-up screen. onCreate wires the toolbar, the three fields, Mixpanel and the button
 * handler. A click hides the keyboard, checks that every trimmed field is non-empty, and posts a
 * JSON body with Ion. On success the callback builds and saves the User, identifies and tracks it
 * in Mixpanel, and starts Discovery in a fresh task. A server refusal shows the server's error
 * text, and a missing response shows a toast.
 */
package com.zalmetor.zalmetor;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Email sign-up: posts the name, email and password to v1/users, then stores the new user and
 * opens discovery, as SignInActivity does.
 */
public class SignUpActivity extends AppCompatActivity {

    private EditText name;
    private EditText email;
    private EditText pwd;
    private Button signUpButton;
    private Toolbar toolbar;
    private TextView toolbarTitle;
    private MixpanelAPI mixpanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        // Lato Medium loaded from assets, used for the toolbar title and the button.
        Typeface lato_medium = Typeface.createFromAsset(getAssets(), "fonts/Lato-Medium.ttf");
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.back);
        toolbarTitle = (TextView)toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setTypeface(lato_medium);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        setSupportActionBar(toolbar);
        name = (EditText)findViewById(R.id.sign_up_name);
        email = (EditText)findViewById(R.id.sign_up_email);
        pwd = (EditText)findViewById(R.id.sign_up_password);
        signUpButton = (Button)findViewById(R.id.sign_up_button);
        signUpButton.setTypeface(lato_medium);
        // Mixpanel instance for the project token held in resources.
        mixpanel = MixpanelAPI.getInstance(this, getString(R.string.mix_panel_token));

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the keyboard before validating, so the Snackbar below is not hidden behind
                // it.
                View viewcurrent = getCurrentFocus();
                if (viewcurrent != null) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(SignUpActivity.this.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(viewcurrent.getWindowToken(), 0);
                }
                // Trimmed values are checked, so fields that hold only spaces count as empty.
                if (name.getText().toString().trim().isEmpty() || email.getText().toString().trim().isEmpty()
                        || pwd.getText().toString().trim().isEmpty()) {
                    Snackbar.make(findViewById(R.id.sign_up_form), R.string.zalmetor_fill_all_fields, Snackbar.LENGTH_SHORT).show();
                    return;
                }
                // Same shape as the social variants of v1/users, with an email login.
                JsonObject json = new JsonObject();
                // The body is {"fullname": ..., "connect_login": {"email": ..., "password": ...}}.
                json.addProperty("fullname", name.getText().toString().trim());
                JsonObject connect_login = new JsonObject();
                connect_login.addProperty("email", email.getText().toString().trim());
                // The password is trimmed too, so leading or trailing spaces typed in it are not
                // sent.
                connect_login.addProperty("password", pwd.getText().toString().trim());
                json.add("connect_login", connect_login);
                Ion.with(getApplicationContext())
                        .load(getString(R.string.host) + "v1/users")
                        .setHeader("Content-Type", "application/json")
                        .setJsonObjectBody(json)
                        .asJsonObject()
                        .setCallback(new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {
                                // A null result means no JSON came back, and e holds the cause.
                                if (result != null) {
                                    // The server's success flag picks between the new-account path
                                    // and showing its error.
                                    if (result.get("success").getAsBoolean()) {
                                        JsonObject user = result.get("result").getAsJsonObject();
                                        // The auth token is read from the top level of the
                                        // response, not from "result".
                                        User u = new User(user.get("id").getAsString(), user.get("fullname").getAsString(), result.get("auth_token").getAsString());
                                        // A new account may have no picture yet.
                                        JsonElement picture = user.get("picture_url");
                                        if (picture != null && !picture.isJsonNull()) {
                                            u.setPictureUrl(picture.getAsString());
                                        }
                                        // Stored before Discovery starts, so the next screen finds
                                        // a signed-in user.
                                        u.saveAsPersonnalUser(getApplicationContext());
                                        // Mixpanel people data is keyed by the new user id.
                                        mixpanel.getPeople().identify(u.get_id());
                                        try {
                                            JSONObject props = new JSONObject();
                                            // These properties mark the event as a new account
                                            // made through email login.
                                            props.put("auth_context", "new_account");
                                            props.put("auth_partner", "login");
                                            mixpanel.track("event_authentication", props);
                                        } catch (JSONException ee) {
                                            ee.printStackTrace();
                                        }
                                        Intent intent = new Intent(SignUpActivity.this, DiscoveryActivity.class);
                                        // NEW_TASK with CLEAR_TASK drops the sign-up screens, so
                                        // back does not return to them.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                        // Called right after startActivity, so the slide
                                        // transition applies to this switch.
                                        overridePendingTransition(R.animator.trans_left_in, R.animator.trans_left_out);
                                    } else {
                                        // The "error" string from the response is shown as it
                                        // stands.
                                        Snackbar.make(findViewById(R.id.sign_up_form), result.get("error").getAsString(), Snackbar.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(SignUpActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                            }
                        });
            }
        });
    }
}
