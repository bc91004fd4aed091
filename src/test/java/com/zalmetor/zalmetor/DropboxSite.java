package com.zalmetor.zalmetor;

import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Dropbox's sign-in (not rebuilt): answers the login page that the SDK's AuthActivity opens, as the
 * Dropbox site does once the user signs in: a new account of the Dropbox API replacement
 * (stubs/server), and the redirect to db-{app key}://1/connect with its token and the page's state.
 */
public class DropboxSite {
    public static final String CONNECT = "https://www.dropbox.com/1/connect";

    /**
     * The page must carry the query parameters "k" and "state"; without "k" the scheme becomes
     * "db-null".
     */
    public static Intent answer(Uri page) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("https://api.dropboxapi.com/oauth2/token").openConnection();
        c.setRequestMethod("POST");
        JsonObject account = new JsonParser().parse(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
        // The access token goes in oauth_token_secret while oauth_token stays "oauth2:". A reply
        // lacking "access_token" or "uid" throws NullPointerException here.
        return new Intent(Intent.ACTION_VIEW, new Uri.Builder().scheme("db-" + page.getQueryParameter("k")).authority("1").path("connect")
                .appendQueryParameter("oauth_token", "oauth2:")
                .appendQueryParameter("oauth_token_secret", account.get("access_token").getAsString())
                .appendQueryParameter("uid", account.get("uid").getAsString())
                .appendQueryParameter("state", page.getQueryParameter("state")).build());
    }
}
