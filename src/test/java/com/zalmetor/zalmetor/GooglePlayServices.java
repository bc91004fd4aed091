package com.zalmetor.zalmetor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.JsonParser;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for Google Play services and Google's sign-in on this host (not rebuilt), as Robolectric
 * shadows: they are reported available, the phone holds one Google account, the account picker
 * answers with it as the system does, and a token asked for an account is the one that the Drive
 * API replacement (stubs/server) hands out for it at the first ask, kept on the phone.
 */
public class GooglePlayServices {
    public static final String ACCOUNT = "ann.lee@gmail.com";
    /** The account picker's action (GoogleAccountCredential.newChooseAccountIntent). */
    public static final String PICKER = "com.google.android.gms.common.account.CHOOSE_ACCOUNT";

    /**
     * Adds the one Google account and empties the token cache. The cache is static, so without the
     * clear one test's tokens would carry into the next.
     */
    public static void install(Application app) {
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        SignIn.tokens.clear();
    }

    /** The account picker's answer: the phone's Google account. */
    public static Intent picked(Context context) {
        // Takes the first Google account. With none added, as before install, this throws
        // ArrayIndexOutOfBoundsException.
        Account account = AccountManager.get(context).getAccountsByType("com.google")[0];
        return new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name).putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type);
    }

    @Implements(GoogleApiAvailability.class)
    public static class Availability {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Implements(GoogleAuthUtil.class)
    public static class SignIn {
        /** The phone keeps each account's token, as Google's service does. */
        static final Map<String, String> tokens = new HashMap<>();
        /** How many of the next tokens asked are refused with an auth error (a consent not given yet). */
        static volatile int refusing;

        @Implementation
        protected static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
            // Refusals come before the cache, so even an account that already has a token is
            // refused while refusing is above zero. Each call uses up one.
            if (refusing > 0) {
                refusing--;
                throw new GoogleAuthException("NeedPermission");
            }
            // Only the first ask per account reaches the server. Later asks get the stored token,
            // whatever scope they name.
            if (tokens.containsKey(accountName)) return tokens.get(accountName);
            HttpURLConnection c = (HttpURLConnection) new URL("https://www.googleapis.com/oauth2/v4/token").openConnection();
            c.setDoOutput(true);
            // Form body of account and scope, each URL-encoded; a scope "a b" is sent as "a+b".
            c.getOutputStream().write(("account=" + URLEncoder.encode(accountName, "UTF-8") + "&scope="
                    + URLEncoder.encode(scope, "UTF-8")).getBytes(StandardCharsets.UTF_8));
            tokens.put(accountName, new JsonParser().parse(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))
                    .getAsJsonObject().get("access_token").getAsString());
            return tokens.get(accountName);
        }
    }
}
