/*
 * Checked exception carrying an error code and a description; the description also becomes the
 * exception message, and toString prints both labelled.
 */
package app.oauth.error;

public class AuthException extends Exception {
    public String errorCode = "";
    public String errorDescription = "";

    public AuthException(String errorCode, String errorDescription) {
        super(errorDescription);
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
    }

    @Override
    public String toString() {
        return "error: " + this.errorCode
                + " error_description: " + this.errorDescription;
    }
}
