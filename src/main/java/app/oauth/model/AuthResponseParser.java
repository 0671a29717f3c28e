/*
 * Parses and validates the redirect URI returned by an authorization server. The constructor
 * checks, in order, that the URI exists, starts with the expected redirect URI, carries no error,
 * yields at least one parameter and has a state equal to the caller's; any failed check throws
 * AuthFailureException.
 */
package app.oauth.model;

import android.net.Uri;
import android.util.Log;

import app.oauth.http.QueryMap;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * The parser of Response of Authorization Request
 */
public class AuthResponseParser {
    public static final String TAG = "a";

    public QueryMap params = new QueryMap();

    public String redirectUri;

    public AuthResponseParser (Uri responseUri, String redirectUri, String state) throws AuthFailureException {
        this.redirectUri = redirectUri;

        if (responseUri == null) {
            Log.e(TAG, "Not Found Response Url.");
            throw new AuthFailureException("Not Found Response Url.", "");
        }
        String responseUrl = "Response Url: " + responseUri;

        // 1: Check Response Url
        if (responseUri != null && responseUri.toString().startsWith(this.redirectUri)) {
            parseQuery(responseUri.getEncodedQuery());
            // The fragment is parsed after the query, so a key present in both takes its fragment
            // value.
            parseQuery(responseUri.getEncodedFragment());
        }
        else {
            Log.e(TAG, "Invalid Response Url.");
            throw new AuthFailureException("Invalid Response Url.", responseUri.toString());
        }

        // 2. Check Error
        if (params.get("error") != null) {
            String error = params.get("error");
            String errorDescription = params.get("error_description");
            Log.e(TAG, "error=" + error + ", error_description=" + errorDescription);
            throw new AuthFailureException(error, errorDescription);
        }

        // 3. Check parameters
        if (params.isEmpty()) {
            Log.e(TAG, "Not Found Authorization Parameters.");
            throw new AuthFailureException("Not Found Authorization Parameters.", "");
        }
        params.toString();

        // 4: Check state
        if (state == null) {
            throw new  AuthFailureException("Request parameter 'state' is null.", "");
        }
        String queryState = (String) params.get("state");
        // Exact, case-sensitive match; a response without a state parameter yields null here and
        // fails.
        if (!state.equals(params.get("state"))) {
            Log.e(TAG, "Not match state.");
            throw new AuthFailureException("Not match state.", "");
        }
    }

    public void parseQuery(String query) {
        if (query == null) {
            return;
        }
        String[] parameters = query.trim().split("&");
        for (String parameter : parameters) {
            // Only the text between the first and second = is kept, so a=b=c stores a as b, while
            // a= has no value and is skipped.
            String[] keyValue = parameter.split("=");
            // skip parameters without a value
            if (keyValue.length < 2) {
                continue;
            }
            try{
                // URLDecoder also turns + into a space.
                String key = URLDecoder.decode(keyValue[0].trim(), "UTF-8");
                String value = URLDecoder.decode(keyValue[1].trim(), "UTF-8");
                params.put(key, value);
            }
            catch (UnsupportedEncodingException e) {
                e.getMessage();
            }
        }
    }
}
