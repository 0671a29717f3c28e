package app.oauth.http;

import java.util.HashMap;

/**
 * Class implements HashMap(String, String) as Header Map.
 */
public class HeaderMap extends HashMap<String, String> {

    /**
     * Emits one "key: value" line per entry in HashMap order; an empty map gives "".
     */
    public String toDisplayString() {
        String headers = "";
        String separator = "";

        for (String k : this.keySet()) {
            headers += separator + k + ": " + this.get(k);
            separator = "\n";
        }

        return headers;
    }
}
