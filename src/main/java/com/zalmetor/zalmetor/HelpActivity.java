/*
 * Shows a vertical list of help tips loaded from the server. onCreate sets up a close button that
 * acts as Back and binds the list view to an adapter that shares jsonList. It then records a
 * Mixpanel screen event and sends a GET to /v1/tips with the body {"category":"all"}. When the
 * response arrives, the callback appends each tip to the shared list, hands the whole response to
 * the adapter and refreshes the view.
 */
package com.zalmetor.zalmetor;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.BasicNameValuePair;
import com.koushikdutta.ion.Ion;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class HelpActivity extends AppCompatActivity {
    private RecyclerView helpRecycler;
    private ArrayList<JsonObject> jsonList;
    private HelpAdapter helpAdapter;
    private User currentUser;
    private MixpanelAPI mixpanel;
    private Toolbar toolbar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this call
        // must stay above it.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        setContentView(R.layout.activity_help);
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.close));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        helpRecycler = (RecyclerView)findViewById(R.id.help_list);
        jsonList = new ArrayList<>();
        // The adapter receives this same list instance, so the tips appended to jsonList in the
        // callback are the rows it shows.
        helpAdapter = new HelpAdapter(this,jsonList);
        helpRecycler.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false));
        helpRecycler.setHasFixedSize(true);
        helpRecycler.setAdapter(helpAdapter);
        currentUser = new User(this);

        // Mixpanel tracking
        String projectToken = getString(R.string.mix_panel_token);
        mixpanel = MixpanelAPI.getInstance(this, projectToken);
        JSONObject props = new JSONObject();
        try {
            props.put("scope", "all");
            mixpanel.track("screen_help_list", props);
        } catch (Exception e){
            e.printStackTrace();
        }

        BasicNameValuePair[] pairs = {
                new BasicNameValuePair("Accept-Language",Locale.getDefault().toString()),
                new BasicNameValuePair("X-Auth-Token",currentUser.getToken())
        };
        JsonObject json = new JsonObject();
        json.addProperty("category","all");
        Ion.with(this)
                .load("GET",getString(R.string.host)+"/v1/tips")
                .setHeader(CustomApplication.header(currentUser))
                .setJsonObjectBody(json)
                .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                // A failed request gives a null result, so the list stays empty and no error is
                // shown.
                if(result!=null) {
                    Log.d("HELP", result.toString());
                    // The response is expected to hold a "result" array of objects, and each
                    // element is appended in server order.
                    for (int i = 0; i < result.get("result").getAsJsonArray().size(); i++) {
                        jsonList.add(result.get("result").getAsJsonArray().get(i).getAsJsonObject());
                    }
                    // The adapter also gets the full response, separate from the list of tips.
                    helpAdapter.setSrc(result);
                    helpAdapter.notifyDataSetChanged();
                }
            }
        });
    }
}
