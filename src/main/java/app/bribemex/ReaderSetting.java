/*
 * Holds user reader settings and converts them to a JSON object.
 */
package app.bribemex;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reader settings, serialized to JSON.
 */
public final class ReaderSetting implements Serializable {
    /**
     * Font size, default 2
     */
    public int fontSize = 2;

    public boolean useEffect = false;

    public JSONObject toJson() {
        JSONObject jsonSetting;
        try {
            jsonSetting = new JSONObject();
            jsonSetting.put("UseEffect", this.useEffect);
            // UseWebFont and SpeedViewMode are written as constants, so only UseEffect and
            // FontSize reflect the fields.
            jsonSetting.put("UseWebFont", true);
            jsonSetting.put("FontSize", this.fontSize);
            jsonSetting.put("SpeedViewMode", 0);
        } catch (JSONException e) {
            // Returns null rather than a partly filled object when a put fails.
            jsonSetting = null;
        }
        return jsonSetting;
    }
}
