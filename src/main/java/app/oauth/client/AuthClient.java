/*
 * Makes one authenticated HTTP call and extracts the user identifier. fetch fills the shared
 * response object in order: connection, status, message, headers and time, then the body. After a
 * failure the response still holds what was read before the error. The token comes from the
 * constructor and can be replaced through its public field before another fetch.
 */
package app.oauth.client;

import app.oauth.error.AuthException;
import app.oauth.http.HeaderMap;
import app.oauth.http.HttpResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * User-info request: sends the access token as a Bearer header and keeps the "sub" of the answer.
 */
public class AuthClient {

    public String accessToken;

    public HttpResponse response = new HttpResponse();

    /** The user's identifier from the user-info answer; null until fetch succeeds. */
    public String sub = null;

    public AuthClient(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Sends the request and reads "sub" from the JSON body; a status other than 2xx throws.
     */
    public void fetch(String url, String method) throws AuthException, IOException {
        HeaderMap requestHeaders = new HeaderMap();
        requestHeaders.put("Authorization", "Bearer " + accessToken);

        // openConnection on an http or https URL gives an HttpURLConnection; for other schemes the
        // cast throws ClassCastException.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        for (String key : requestHeaders.keySet()) {
            conn.setRequestProperty(key, requestHeaders.get(key));
        }
        try {
            response.connection = conn;
            // getResponseCode sends the request, so the headers must already be set above.
            response.statusCode = conn.getResponseCode();
            response.message = conn.getResponseMessage();
            response.headers = response.extractHeaders(conn);
            response.receivedAt = System.currentTimeMillis();
            // A status outside 2xx throws before the body is read, and the finally block still
            // disconnects. A 401, for example, throws with the code "401".
            if (response.statusCode < 200 || response.statusCode >= 300) {
                throw new AuthException(Integer.toString(response.statusCode), response.message);
            }
            response.body = response.readStream(conn.getInputStream());
        } finally {
            conn.disconnect();
        }

        try {
            // The body is parsed after disconnect, from the text already read. A body without a
            // "sub" string throws invalid_response, and sub keeps its earlier value.
            sub = new JSONObject(response.body).getString("sub");
        } catch (JSONException e) {
            throw new AuthException("invalid_response", e.getMessage());
        }
    }
}
