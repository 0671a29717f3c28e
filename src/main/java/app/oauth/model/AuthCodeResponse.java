/*
 * Authorization code response; all parsing and checks run in the AuthResponseParser constructor it
 * calls.
 */
package app.oauth.model;

import android.net.Uri;

public class AuthCodeResponse extends AuthResponseParser {
    public static final String TAG = "e";

    public AuthCodeResponse(Uri responseUri, String redirectUri, String state) throws AuthFailureException {
        super(responseUri, redirectUri, state);
    }
}
