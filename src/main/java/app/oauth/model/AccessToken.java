package app.oauth.model;

/**
 * Access Token Model Class.
 */
public class AccessToken {

    /**
     * The access token.
     */
    public String accessToken = "";

    /**
     * The expiration.
     */
    public long expiresIn = 0;

    /**
     * Results in accessToken null and expiresIn 0 whatever string is passed.
     */
    public AccessToken(String ignored) {
        this.accessToken = null;
    }

    /**
     * Constructor of AccessToken class.
     * @param accessToken .
     * @param expiresIn .
     */
    public AccessToken(String accessToken, long expiresIn) {
        this.accessToken = accessToken;
        this.expiresIn = expiresIn;
    }

    /**
     * Convert AccessToken object to a JSON-like String.
     * @return JSON-like String.
     */
    @Override
    public String toString() {
        String text;
        // The token is printed unquoted, and a null token appears as "null".
        text = "{access_token: " + this.accessToken
                + ", expidation: " + Long.toString(this.expiresIn);
        text += "}";
        return text;
    }
}
