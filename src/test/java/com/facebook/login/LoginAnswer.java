package com.facebook.login;

import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Facebook's login service is not rebuilt: this makes the result its login activity hands back to
 * the app (the request's LoginClient.Result under LoginFragment.RESULT_KEY), with the token of a
 * new test user of the Graph API (the backend stand-in on this machine answers it).
 */
public class LoginAnswer {

    public static Intent to(Intent loginActivity) throws IOException {
        // The login intent carries the request inside a bundle, and its application id and
        // permissions go into the answer.
        LoginClient.Request request = loginActivity.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        HttpURLConnection c = (HttpURLConnection) new URL("https://graph.facebook.com/v2.9/" + request.getApplicationId()
                + "/accounts/test-users?installed=true").openConnection();
        // Each POST creates a new test user, and the JSON that comes back holds its access_token
        // and id.
        c.setRequestMethod("POST");
        JsonObject user = new JsonParser().parse(new InputStreamReader(c.getInputStream(), "UTF-8")).getAsJsonObject();
        // The token is made for the app that asked, with exactly the permissions it asked for.
        AccessToken token = new AccessToken(user.get("access_token").getAsString(), request.getApplicationId(),
                user.get("id").getAsString(), request.getPermissions(), null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null);
        return new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token));
    }
}
