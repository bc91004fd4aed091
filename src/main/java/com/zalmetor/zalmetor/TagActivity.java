/*
 * Shows search results for a tag passed in the launching intent as a vertical list of experience
 * cards. onCreate wires the list to a FeedCardAdapter that shares the experiences list. It then
 * sends the cleaned tag as the "q" field of a JSON body to the search endpoint through Ion. The
 * callback keeps only entries whose type is "Experience", appends them to that same list and
 * notifies the adapter, so the list fills in after the screen is already up. Along the way it
 * records a "screen_tag" analytics event and sets up the toolbar title, back button and bottom
 * bar.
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
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.BasicNameValuePair;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.ArrayList;
import java.util.Locale;

public class TagActivity extends AppCompatActivity {
    private RecyclerView recylerTag;
    /**
     * Backing list shared by reference with tagAdapter; the search callback appends to this
     * instance, so it must stay the one the adapter was built with.
     */
    private ArrayList<Experience> experiences;
    private FeedCardAdapter tagAdapter;
    private User currentUser;
    private MixpanelAPI mixpanel;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; requesting one after content is
        // set throws.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        setContentView(R.layout.tag_activity);
        recylerTag = (RecyclerView) findViewById(R.id.recycler_tag);
        recylerTag.setLayoutManager(new LinearLayoutManager(this));

        experiences = new ArrayList<>();
        currentUser = new User(this);

        String projectToken = getString(R.string.mix_panel_token);
        mixpanel = MixpanelAPI.getInstance(this, projectToken);
        mixpanel.track("screen_tag");
        tagAdapter = new FeedCardAdapter(
                experiences,
                this,
                currentUser
        );
        recylerTag.setAdapter(tagAdapter);
        recylerTag.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Any scroll movement, in either direction, sets the adapter's scrolled flag;
                // nothing here resets it.
                tagAdapter.setScrolled(true);
            }
        });


        JsonObject json = new JsonObject();
        // The "tag" extra is required: without it getStringExtra returns null and the replace
        // calls below cannot run.
        String tag = getIntent().getStringExtra("tag");
        Log.d("TAG INTENT", tag.replace("%23", "#"));
        // Each "%23" becomes "#" and each "%20" is dropped, so "%23street%20art" is sent as
        // "#streetart"; the toolbar title gets the same string.
        json.addProperty("q", tag.replace("%23", "#").replace("%20", ""));

        ((CustomApplication) getApplication()).initBottomBar(currentUser,this,null);
        ((TextView) findViewById(R.id.title_toolbar)).setText(tag.replace("%23","#").replace("%20",""));

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });



        // The query travels as a JSON body on this GET; the headers applied below come from
        // CustomApplication.header for the current user.
        Builders.Any.B searchRequestBuilder = Ion
                .with(getApplicationContext())
                .load("GET", getString(R.string.host) + "/v2/search/");

        BasicNameValuePair[] headers = {
                new BasicNameValuePair("Accept-Language", Locale.getDefault().toString()),
                new BasicNameValuePair("X-Auth-Token",currentUser.getToken())

        };

        searchRequestBuilder.setHeader(CustomApplication.header(currentUser))
                .setJsonObjectBody(json).asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // Ion passes a null result with the exception on failure, so only the
                        // success branch reads result.
                        if (result != null) {
                            Log.d("TAG",result.toString());
                            // Entries of any other type are skipped; each experience's "data"
                            // object is parsed, and one that throws ExperienceException is logged
                            // and left out without stopping the loop.
                            for (int i =0; i<result.get("result").getAsJsonArray().size(); i++){
                                if (result.get("result").getAsJsonArray().get(i).getAsJsonObject().get("type").getAsString().equals("Experience")){
                                    try {
                                        experiences.add(new Experience(result.get("result").getAsJsonArray().get(i).getAsJsonObject().get("data").getAsJsonObject()));
                                    }catch(Experience.ExperienceException exception){
                                        exception.printStackTrace();
                                    }
                                }
                            }
                            // A single notify after the loop redraws every item appended in this
                            // response at once.
                            tagAdapter.notifyDataSetChanged();

                        } else {
                            e.printStackTrace();

                        }
                    }

                });
    }
}
