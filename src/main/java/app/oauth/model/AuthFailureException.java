/*
 * Checked exception thrown by the response parser, holding an error code and a description; the
 * description doubles as the message and toString prints both.
 */
package app.oauth.model;

public class AuthFailureException
        extends Exception {

    public String errorCode = "";
    public String errorDescription = "";

    public AuthFailureException(String errorCode, String errorDescription) {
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
