/*
 * Sign-in screen offering three ways in: email and password sent to host + "v1/session", a Twitter
 * session's OAuth token and secret sent to host + "v1/users", and a Facebook access token that is
 * first checked with a Graph "me" request and then sent to host + "v1/users". When the backend's
 * reply can be read, each path builds a User from the reply's id, fullname, picture_url and
 * auth_token, saves it, identifies it in Mixpanel, tracks the login events, and opens
 * DiscoveryActivity in a fresh task. onCreate must create both social buttons and the Facebook
 * CallbackManager before onActivityResult runs, because that method forwards every result to both
 * of them. A KeyboardWatcher scrolls the form when the soft keyboard opens.
 */
package com.zalmetor.zalmetor;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.azimolabs.keyboardwatcher.KeyboardWatcher;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the keyboard listener so the watcher bound in onCreate can call onKeyboardShown and
 * onKeyboardClosed on this activity.
 */
public class SignInActivity extends AppCompatActivity implements KeyboardWatcher.OnKeyboardToggleListener {

    private EditText email;
    private EditText pwd;
    private Button signInButton;
    private ScrollView scrollView;
    private LoginButton loginButton;
    private TextView forgotPassword;
    /**
     * Assigned only in initTwitterButton; onCreate sets its typeface and onActivityResult feeds it
     * results, so it must exist before either.
     */
    private TwitterLoginButton twitterLoginButton;
    /**
     * Created in initFacebookButton and fed by onActivityResult; the Facebook login callback only
     * fires once a result has passed through this manager.
     */
    private CallbackManager callbackManager;
    private KeyboardWatcher keyboardWatcher;
    private Toolbar toolbar;
    private TextView toolbarTitle;
    /**
     * Shared by all three login callbacks, which run asynchronously after a click, long after
     * onCreate has set this field.
     */
    private MixpanelAPI mixpanel;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so the Facebook LoginButton inflated from the layout finds
        // the SDK already initialized.
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity_sign_in);

        // Light is used for the two social buttons; medium is used for the toolbar title, the "or"
        // label and the sign-in button.
        Typeface lato_light = Typeface.createFromAsset(getAssets(), "fonts/Lato-Light.ttf");
        Typeface lato_medium = Typeface.createFromAsset(getAssets(),  "fonts/Lato-Medium.ttf");
        Typeface lato_regular = Typeface.createFromAsset(getAssets(),  "fonts/Lato-Regular.ttf");
        // Binding with this activity makes the watcher report keyboard changes to the listener
        // methods at the end of the class.
        keyboardWatcher = KeyboardWatcher.initWith(this).bindKeyboardWatcher(this);
        scrollView = (ScrollView)findViewById(R.id.login_form);
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.back);
        toolbarTitle = (TextView)toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getString(R.string.zalmetor_intro_signin));
        toolbarTitle.setTypeface(lato_medium);
        forgotPassword = (TextView)findViewById(R.id.forgot_password);


        // The back arrow in the toolbar behaves exactly like the system back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        setSupportActionBar(toolbar);
        email = (EditText)findViewById(R.id.sign_in_email);
        pwd = (EditText)findViewById(R.id.sign_in_password);
        signInButton = (Button)findViewById(R.id.sign_in_button);
        ((TextView)findViewById(R.id.or)).setTypeface(lato_medium);

        // One watcher serves both fields, so an edit in either one re-checks both texts together.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The background changes only when both fields hold text and the device runs API
                // 21 or newer; for example, a filled email with an empty password, or both fields
                // filled on API 19, leave the button as it was. Nothing here puts back the earlier
                // background if a field is cleared afterwards.
                if (!email.getText().toString().isEmpty() && !pwd.getText().toString().isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    signInButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.radius_yellow_button_full));
                }
            }
        };
        pwd.addTextChangedListener(textWatcher);
        email.addTextChangedListener(textWatcher);
        findViewById(R.id.tos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(SignInActivity.this, TosActivity.class);
                startActivity(i);
            }
        });
        // Both init calls must come before the setTypeface calls below, since they are what assign
        // loginButton and twitterLoginButton.
        initFacebookButton();
        initTwitterButton();
        mixpanel = MixpanelAPI.getInstance(this, getString(R.string.mix_panel_token));
        twitterLoginButton.setTypeface(lato_light);
        loginButton.setTypeface(lato_light);
        signInButton.setTypeface(lato_medium);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the soft keyboard before the request; the check avoids calling
                // getWindowToken on a null focus when no view is focused.
                View viewcurrent = getCurrentFocus();
                if (viewcurrent != null) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(SignInActivity.this.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(SignInActivity.this.getCurrentFocus().getWindowToken(), 0);
                }
                JsonObject json = new JsonObject();
                JsonObject connect_login = new JsonObject();
                connect_login.addProperty("email", email.getText().toString().trim() );
                connect_login.addProperty("password", pwd.getText().toString().trim() );
                json.add("connect_login", connect_login);
                Ion.with(getApplicationContext())
                        .load(getString(R.string.host) + "v1/session")
                        .setHeader("Content-Type", "application/json")
                        .setJsonObjectBody(json)
                        .asJsonObject()
                        .setCallback(new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {
                                // A null result, from a network or parse failure, falls through
                                // silently: no message is shown and e is not examined.
                                if (result != null) {
                                    // Unlike the social paths, this reply carries a success flag;
                                    // when it is true the reply must hold result.id,
                                    // result.fullname, result.picture_url,
                                    // result.connect_login.reset and auth_token, or the getAs
                                    // calls throw.
                                    if (result.get("success").getAsBoolean()) {
                                        User u = new User(result.get("result").getAsJsonObject().get("id").getAsString(), result.get("result").getAsJsonObject().get("fullname").getAsString (),  result.get("auth_token").getAsString());
                                        // The picture URL is set before saving, so the stored
                                        // personal user includes it.
                                        u.setPictureUrl(result.get("result").getAsJsonObject().get("picture_url").getAsString());
                                        u.saveAsPersonnalUser(getApplicationContext());
                                        // The same id is used for both event and people identity,
                                        // and the queue is flushed before the login events are
                                        // tracked.
                                        mixpanel.identify(u.get_id());
                                        mixpanel.getPeople().identify(u.get_id());
                                        mixpanel.flush();
                                        mixpanel.track("screen_login_new");
                                        try{
                                            JSONObject props = new JSONObject();
                                            // auth_partner tells the three paths apart in
                                            // analytics: "login" here, "twitter" and "facebook" in
                                            // the other callbacks.
                                            props.put("auth_context", "new_account");
                                            props.put("auth_partner", "login");
                                            mixpanel.track("event_authentication", props); }
                                        catch(JSONException ee){
                                            ee.printStackTrace();
                                        }
                                        // A JSON null reset value means a normal login; any other
                                        // value sends the user to ForgotPasswordActivity with
                                        // isReset true and leaves this screen on the back stack.
                                        if (result.get("result").getAsJsonObject().get("connect_login").getAsJsonObject().get("reset").isJsonNull()) {
                                            Intent intent = new Intent(SignInActivity.this, DiscoveryActivity.class);
                                            // NEW_TASK together with CLEAR_TASK empties the task,
                                            // so pressing back in DiscoveryActivity cannot return
                                            // to the sign-in screens.
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(intent);
                                            // Called right after startActivity so the left-slide
                                            // animation replaces the default transition for this
                                            // launch.
                                            overridePendingTransition(R.animator.trans_left_in, R.animator.trans_left_out);
                                        } else {
                                            Intent intent = new Intent(SignInActivity.this, ForgotPasswordActivity.class);
                                            intent.putExtra("isReset", true);
                                            startActivity(intent);
                                        }
                                    } else {

                                        // Any reply whose success flag is false shows this
                                        // message, whatever the server's reason.
                                        Snackbar snackbar = Snackbar
                                                .make(findViewById(R.id.login_form), "Wrong email/password", Snackbar.LENGTH_SHORT);
                                        snackbar.show();
                                    }
                                }
                            }
                        });
            }
        });
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SignInActivity.this, ForgotPasswordActivity.class);
                // isReset false marks a voluntary request, unlike the forced reset launched with
                // true after a login.
                intent.putExtra("isReset", false);
                startActivity(intent);
            }
        });
    }

    /**
     * Wires the Twitter button to post its session to the same users endpoint the Facebook path
     * uses.
     */
    private void initTwitterButton(){
        twitterLoginButton = (TwitterLoginButton) findViewById(R.id.twitter_login_button);

        twitterLoginButton.setCallback(new com.twitter.sdk.android.core.Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> tresult) {
                Log.d("TWIITER", tresult.data.getUserName());
                JsonObject json = new JsonObject();
                // Sends {"fullname": user name, "connect_twitter":{"token":{"oauth_token":...,
                // "oauth_token_secret":...}}}, taking both token parts from the session's auth
                // token.
                json.addProperty("fullname", tresult.data.getUserName());
                JsonObject token = new JsonObject();
                JsonObject connect_twitter = new JsonObject();
                token.addProperty("oauth_token", tresult.data.getAuthToken().token);
                token.addProperty("oauth_token_secret", tresult.data.getAuthToken().secret);
                connect_twitter.add("token", token);
                json.add("connect_twitter", connect_twitter);
                Ion.with(getApplicationContext())
                        .load(getString(R.string.host) + "v1/users")
                        .setHeader("Content-Type", "application/json")
                        .setJsonObjectBody(json)
                        .asJsonObject()
                        .setCallback(new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {
                                // No success flag is checked here: any non-null reply is read
                                // directly, so it must contain result.id, result.fullname,
                                // result.picture_url and auth_token.
                                if (result != null) {
                                    User u = new User(result.get("result").getAsJsonObject().get("id").getAsString(), result.get("result").getAsJsonObject().get("fullname").getAsString (),  result.get("auth_token").getAsString());
                                    u.setPictureUrl(result.get("result").getAsJsonObject().get("picture_url").getAsString());
                                    Log.d("USER", u.getPictureUrl(getApplicationContext()));
                                    u.saveAsPersonnalUser(getApplicationContext());
                                    mixpanel.identify(u.get_id());
                                    mixpanel.getPeople().identify(u.get_id());
                                    mixpanel.flush();
                                    mixpanel.track("screen_login_new");
                                    try{
                                        JSONObject props = new JSONObject();
                                        props.put("auth_context", "new_account");
                                        props.put("auth_partner", "twitter");
                                        mixpanel.track("event_authentication", props); }
                                    catch(JSONException ee){
                                        ee.printStackTrace();
                                    }
                                    Intent intent = new Intent(SignInActivity.this, DiscoveryActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    overridePendingTransition(R.animator.trans_left_in, R.animator.trans_left_out);
                                } else {
                                    // When Ion hands back a null result, e carries the failure,
                                    // and its stack trace is printed after the toast.
                                    Toast.makeText(SignInActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                            }
                        });
            }

            @Override
            public void failure(TwitterException e) {
                Log.d("TWITTERFAIL", e.toString());
            }
        });
    }

    /**
     * Every result goes to both the Twitter button and the Facebook callback manager, so either
     * login flow can finish here; both must have been created in onCreate before any result
     * arrives.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        twitterLoginButton.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
        Log.d("debug", "activity result");
    }


    /**
     * Asks for user_friends, email and public_profile, then ties the button to the CallbackManager
     * that onActivityResult feeds.
     */
    private void initFacebookButton() {
        loginButton = (LoginButton)findViewById(R.id.login_button);
        loginButton.setReadPermissions("user_friends", "email", "public_profile");
        callbackManager = CallbackManager.Factory.create();
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d("facebook", "on success");
                // Kept final so the Graph callback below can pass the same token on to the
                // backend.
                final AccessToken token = loginResult.getAccessToken();
                // The "me" request only gates the backend call: it must return an object holding a
                // name, and only the access token is then forwarded.
                GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // A failed request (response.getError()) hands no object.
                        if (object == null) {
                            Toast.makeText(SignInActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        try {
                            Log.d("oncompleted", object.toString());
                            // getString throws JSONException when "name" is absent, which skips
                            // facebookLoginUserRequest and ends the login with no message.
                            String name = object.getString("name");
                            facebookLoginUserRequest(token.getToken());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                Bundle parameters = new Bundle();
                // Limits the reply to id, name and link; "name" is the only field read.
                parameters.putString("fields", "id,name,link");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                Log.d("on cancel", "facebook");
            }

            @Override
            public void onError(FacebookException e) {
                Log.d("ERROR", e.toString());
            }
        });
    }

    /**
     * Posts {"connect_facebook":{"token": fbToken}} to host + "v1/users" and, on any non-null
     * reply, completes the login the same way the Twitter path does.
     */
    private void facebookLoginUserRequest(final String fbToken) {
        JsonObject json = new JsonObject();
        JsonObject connect_facebook = new JsonObject();
        connect_facebook.addProperty("token", fbToken);
        json.add("connect_facebook", connect_facebook);
        Ion.with(getApplicationContext())
                .load(getString(R.string.host) + "v1/users")
                .setHeader("Content-Type", "application/json")
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null) {
                            User u = new User(result.get("result").getAsJsonObject().get("id").getAsString(), result.get("result").getAsJsonObject().get("fullname").getAsString (),  result.get("auth_token").getAsString());
                            // Stores the Facebook token on the user before the picture URL is set
                            // and the user is saved.
                            u.addFBToken(fbToken, getApplicationContext());
                            u.setPictureUrl(result.get("result").getAsJsonObject().get("picture_url").getAsString());
                            u.saveAsPersonnalUser(getApplicationContext());
                            mixpanel.identify(u.get_id());
                            mixpanel.getPeople().identify(u.get_id());
                            mixpanel.flush();
                            mixpanel.track("screen_login_new");
                            try{
                                JSONObject props = new JSONObject();
                                props.put("auth_context", "new_account");
                                props.put("auth_partner", "facebook");
                                mixpanel.track("event_authentication", props); }
                            catch(JSONException ee){
                                ee.printStackTrace();
                            }
                            Intent intent = new Intent(SignInActivity.this, DiscoveryActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            overridePendingTransition(R.animator.trans_left_in, R.animator.trans_left_out);
                            Log.d("debug", "post");
                        } else {
                            // A null reply shows a toast and prints e, which Ion supplies with the
                            // failure.
                            Toast.makeText(SignInActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                });
    }

    @Override
    public void onKeyboardShown(int keyboardSize) {
        Log.d("KEYBOARD", String.valueOf(keyboardSize));
        // scrollTo takes an absolute offset, so a keyboardSize of 800 moves the form to y = 800
        // however far it was already scrolled.
        scrollView.scrollTo(0, keyboardSize);
    }

    @Override
    public void onKeyboardClosed() {
        // Closing the keyboard only logs; the scroll position set when it opened stays as it is.
        Log.d("KEYBOARD", "close");
    }
}
