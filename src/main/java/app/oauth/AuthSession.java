/*
 * Keeps one authorization flow's state in public fields: request builder, parsed code response,
 * client, and display and prompt defaults.
 */
package app.oauth;

import app.oauth.client.AuthClient;
import app.oauth.model.AccessToken;
import app.oauth.model.AuthCodeResponse;
import app.oauth.model.AuthRequestBuilder;

public class AuthSession {
    public static AuthSession instance = null;

    public AuthRequestBuilder request;
    public AuthCodeResponse response;

    public AuthClient userInfo;

    public String display = "touch";
    public String prompt = "login";


    public String nonce = null;
    public String bail = null;
    public String maxAge = null;
    /**
     * Starts with a null access token; the one-argument constructor ignores its argument.
     */
    public AccessToken token = new AccessToken(null);
}
