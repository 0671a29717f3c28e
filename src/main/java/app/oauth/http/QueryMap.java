/*
 * Parameter map that renders entries as key=value pairs joined by &, in HashMap order, with no
 * encoding applied.
 */
package app.oauth.http;

import java.util.HashMap;

public class QueryMap extends HashMap<String, String> {

    public String toQueryString() {
        String query = "";
        String separator = "";

        for (String key : this.keySet()) {
            query += separator + key + "=" + this.get(key);
            separator = "&";
        }

        return query;
    }
}
