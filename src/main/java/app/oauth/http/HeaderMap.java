/*
 * Header map holding a single string value per header name.
 */
package app.oauth.http;

import java.util.HashMap;

/**
 * Class implements HashMap(String, String) as Header Map.
 */
public class HeaderMap extends HashMap<String, String> {

    public String toDisplayString() {
        String headers = "";
        String separator = "";

        // Entries become "name: value" lines joined by newlines, in HashMap iteration order; an
        // empty map yields an empty string.
        for (String key : this.keySet()) {
            headers += separator + key + ": " + this.get(key);
            separator = "\n";
        }

        return headers;
    }
}
