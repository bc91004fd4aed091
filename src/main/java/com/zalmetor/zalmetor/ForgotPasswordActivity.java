/*
 * One screen serves two password flows, chosen by the boolean intent extra "isReset", which is
 * false by default. In reset mode the field takes a new password, which is posted with the user's
 * headers to /v1/password_change, and success opens FeedActivity as a new task. Otherwise the
 * field takes an email, which is posted to /v1/password_recovery, and success shows the
 * reset-instruction toast and closes the screen. Both requests run asynchronously through Ion.
 */
package com.zalmetor.zalmetor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.BasicNameValuePair;
import com.koushikdutta.ion.Ion;

import java.util.Locale;

public class ForgotPasswordActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private EditText emailEditText;
    private TextView resetTitle;
    private TextView toolbarTitle;
    private Button sendButton;
    /**
     * Built from the application context on each send in reset mode; it supplies the headers for
     * the password change.
     */
    private User currentUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);


        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.close);

        // The close icon is tinted yellow, and tapping it acts as a back press.
        toolbar.getNavigationIcon().setTint(ContextCompat.getColor(this, R.color.selective_yellow));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        emailEditText = (EditText) findViewById(R.id.forgot_password_email);
        resetTitle = (TextView) findViewById(R.id.reset_title);
        sendButton = (Button) findViewById(R.id.buttonSend);

        // With the extra set, the email field is reused for the new password: only its hint, the
        // title and the button text change.
        if(getIntent().getBooleanExtra("isReset",false)){
            resetTitle.setText(R.string.zalmetor_tmp_pass_msg);
            toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
            toolbarTitle.setText(R.string.zalmetor_tmp_password);
            emailEditText.setHint(R.string.zalmetor_new_password);
            sendButton.setText(R.string.zalmetor_let_me_in);

            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JsonObject json = new JsonObject();
                    currentUser = new User(getApplicationContext());
                    BasicNameValuePair[] headers = {new BasicNameValuePair("Accept-Language", Locale.getDefault().toString()),
                            new BasicNameValuePair("X-Auth-Token", currentUser.getToken())};
                    // The request body is {"new_password": text}, taken from the same field that
                    // holds the email in recovery mode.
                    json.addProperty("new_password", emailEditText.getText().toString());

                    // The headers attached come from CustomApplication.header for the current
                    // user.
                    Ion.with(getApplicationContext())
                            .load(getString(R.string.host) + "/v1/password_change")
                            .setHeader(CustomApplication.header(currentUser))
                            .setJsonObjectBody(json).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            if (result != null) {
                                Log.d("LOL", result.toString());
                                // A reply without "success" is a failure; without "error" too, nothing
                                // is shown.
                                if (result.has("success") && result.get("success").getAsBoolean()) {
                                    Intent intent = new Intent(ForgotPasswordActivity.this, FeedActivity.class);
                                    // CLEAR_TASK together with NEW_TASK finishes every activity
                                    // already in the task, so back from the feed does not come
                                    // back to this screen.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                    overridePendingTransition(R.animator.trans_left_in, R.animator.trans_left_out);
                                } else if (result.has("error")) {
                                    Toast.makeText(getApplicationContext(), result.get("error").getAsString(), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // When the request fails, Ion passes a null result and the
                                // exception, which is only printed; the user sees nothing.
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
        }else {
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    JsonObject json = new JsonObject();
                    JsonObject password_recovery = new JsonObject();
                    password_recovery.addProperty("email", emailEditText.getText().toString());
                    // The body is nested as {"password_recovery": {"email": text}} and is sent
                    // with an explicit JSON content type and no auth header.
                    json.add("password_recovery", password_recovery);
                    Ion.with(getApplicationContext())
                            .load(getString(R.string.host) + "/v1/password_recovery")
                            .setHeader("Content-Type", "application/json")
                            .setJsonObjectBody(json).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            if (result != null) {
                                Log.d("LOL", result.toString());
                                // When "success" is false or missing, nothing is shown to the user.
                                if (result.has("success") && result.get("success").getAsBoolean()) {
                                    Toast.makeText(getApplicationContext(), R.string.zalmetor_reset_instruction, Toast.LENGTH_SHORT).show();
                                    // After the toast the screen closes as on a back press.
                                    onBackPressed();
                                }
                            } else {
                                e.printStackTrace();
                            }

                        }
                    });

                }
            });
        }
    }
}
