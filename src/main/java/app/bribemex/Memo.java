/*
 * Represents a memo on a text range and converts it to and from JSON. readJson accepts both a
 * nested form, where range and text sit under a Memo object, and a flat form with everything at
 * top level; toJson always writes the nested form, so its output reads back through readJson.
 * Identity is the annotation id alone.
 */
package app.bribemex;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public final class Memo implements Serializable {
    public String text = "";
    /** Selected string */
    public String selectedString = "";
    /** Start TPb address */
    public int startTpbAddress;
    /** Start TPb index */
    public int startTpbIndex;
    /** End TPb address */
    public int endTpbAddress;
    /** End TPb index */
    public int endTpbIndex;
    /** Start string */
    public String startString = "";
    /** End string */
    public String endString = "";
    /** String length */
    public int stringLength;
    /** Annotation id */
    public String annotationId = "";
    /** Contents date */
    public String contentDate = "";
    /** Setting date */
    public String settingDate = "";
    /** Start address */
    public int startAddress = 0;
    /** End address, default -1 */
    public int endAddress = -1;
    /** Color of setting with default value is 55FF0000 */
    public String color = "55FF0000";
    /** Position */
    public int position = 0;

    /**
     * Creates a memo with the field defaults, e.g. endAddress -1 and an empty id.
     */
    public Memo() {
    }

    /**
     * Builds a memo by reading the given JSON; see readJson for how absent keys are handled.
     */
    public Memo(JSONObject memoJSON) {
        this.readJson(memoJSON);
    }

    /**
     * Fills fields from JSON, keeping the current value for each optional key that is absent.
     */
    public void readJson(JSONObject memoJSON) {
        try {
            if (memoJSON.has("ID")) {
                this.annotationId = memoJSON.getString("ID");
            }

            if (memoJSON.has("SelStr")) {
                this.selectedString = memoJSON.getString("SelStr");
            }

            if (memoJSON.has("Pos")) {
                this.position = memoJSON.getInt("Pos");
            }

            // With a nested Memo object, the remaining keys are read from it instead of from the
            // top-level object.
            if (memoJSON.has("Memo")) {
                memoJSON = memoJSON.getJSONObject("Memo");
            }

            // StartAddress and EndAddress are required: if either is missing, getInt throws, the
            // catch below ends reading, and every later field keeps its previous value while the
            // ones already read stay updated.
            this.startAddress = memoJSON.getInt("StartAddress");
            this.endAddress = memoJSON.getInt("EndAddress");
            if (memoJSON.has("SettingDate")) {
                this.settingDate = memoJSON.getString("SettingDate");
            }

            if (memoJSON.has("Text")) {
                this.text = memoJSON.getString("Text");
            }

            if (memoJSON.has("Color")) {
                this.color = memoJSON.getString("Color");
            }

            if (memoJSON.has("ContentDate")) {
                this.contentDate = memoJSON.getString("ContentDate");
            }

            if (memoJSON.has("StartTPbIndex")) {
                this.startTpbIndex = memoJSON.getInt("StartTPbIndex");
            }

            if (memoJSON.has("StartTPbAddress")) {
                this.startTpbAddress = memoJSON.getInt("StartTPbAddress");
            }

            if (memoJSON.has("StartStr")) {
                this.startString = memoJSON.getString("StartStr");
            }

            if (memoJSON.has("EndTPbIndex")) {
                this.endTpbIndex = memoJSON.getInt("EndTPbIndex");
            }

            if (memoJSON.has("EndTPbAddress")) {
                this.endTpbAddress = memoJSON.getInt("EndTPbAddress");
            }

            if (memoJSON.has("EndStr")) {
                this.endString = memoJSON.getString("EndStr");
            }

            if (memoJSON.has("StrLength")) {
                this.stringLength = memoJSON.getInt("StrLength");
            }
        } catch (JSONException ignored) {
        }

    }

    /**
     * Writes ID, SelStr and Pos at top level and all range data under a nested Memo object.
     */
    public JSONObject toJson() {
        JSONObject memoJSON = new JSONObject();
        JSONObject memoParamJSON = new JSONObject();

        try {
            memoJSON.put("ID", this.annotationId);
            memoJSON.put("SelStr", this.selectedString);
            memoJSON.put("Pos", this.position);
            memoParamJSON.put("SettingDate", this.settingDate);
            memoParamJSON.put("StartAddress", this.startAddress);
            memoParamJSON.put("EndAddress", this.endAddress);
            // A null text omits the Text key, and readJson then keeps whatever text the target
            // memo already has.
            if (this.text != null) {
                memoParamJSON.put("Text", this.text);
            }

            memoParamJSON.put("Color", this.color);
            memoParamJSON.put("ContentDate", this.contentDate);
            memoParamJSON.put("StartTPbIndex", this.startTpbIndex);
            memoParamJSON.put("StartTPbAddress", this.startTpbAddress);
            memoParamJSON.put("StartStr", this.startString);
            memoParamJSON.put("EndTPbIndex", this.endTpbIndex);
            memoParamJSON.put("EndTPbAddress", this.endTpbAddress);
            memoParamJSON.put("EndStr", this.endString);
            memoParamJSON.put("StrLength", this.stringLength);
            memoJSON.put("Memo", memoParamJSON);
        } catch (JSONException e) {
            // A failed put makes the method return null, so callers must handle that.
            memoJSON = null;
        }

        return memoJSON;
    }

    @Override
    public boolean equals(Object obj) {
        // Two memos are equal when their annotation ids match, regardless of range or text, e.g.
        // in a HashSet a second memo with the same id counts as a duplicate.
        return obj instanceof Memo && this.annotationId.equals(((Memo) obj).annotationId);
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only the id; a null id makes this and equals throw.
        return this.annotationId.hashCode();
    }
}
