/*
 * Collects authorization request settings: the client id and redirect URI as fields, and other
 * parameters as query entries on an Android Uri.Builder.
 */
package app.oauth.model;

import android.net.Uri;

public class AuthRequestBuilder {

    public String clientId;
    public String redirectUri;
    public Uri.Builder uriBuilder;

    public String responseType;
    public String state;
    public String nonce;
    public String scope;

    /**
     * clientId and redirectUri are only stored here and never added to the uriBuilder's query.
     */
    public AuthRequestBuilder(String clientId, String redirectUri) {
        this.clientId = clientId;
        this.redirectUri = redirectUri;
        uriBuilder = new Uri.Builder();
    }

    public void appendParameterIfAbsent(String name, String value) {
        // Builds a Uri to look the name up, so a parameter already present keeps its first value
        // and later calls for the same name do nothing.
        String existingValue = uriBuilder.build().getQueryParameter(name);
        boolean absent = (existingValue == null);
        if (absent) {
            uriBuilder.appendQueryParameter(name, value);
        }
    }
}
