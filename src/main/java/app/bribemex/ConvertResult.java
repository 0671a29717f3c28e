/*
 * Carries the outcome of a content conversion and renders it as a JSON string through toString;
 * the fields are public and are set directly by whoever fills the result.
 */
package app.bribemex;

import org.json.JSONException;
import org.json.JSONObject;

public class ConvertResult {
    public String sbcVersion = "";
    public int result = 0;
    public String ttxPath = "";
    public String propPath = "";
    public String searchData = "";
    public String converterType = "";
    public String converterVersion = "";
    public String contentDate = "";
    public int necImageSize = 0;
    public int necImageCount = 0;
    public int smlImageSizeHq = 0;
    public int smlImageSizeLq = 0;
    public int smlImageCount = 0;
    public boolean isTateyomi = false;
    /**
     * -1 marks the image class as unset, and toString leaves the ImageClass key out in that case.
     */
    public int imageClass = -1;

    @Override
    public String toString() {
        // JSON keys differ from the field names, e.g. ttxPath is written as "ttx" and contentDate
        // as "mContentDate", so renaming a key changes the produced text.
        JSONObject resultJson;
        try {
            resultJson = new JSONObject();
            resultJson.put("SBCVersion", this.sbcVersion);
            resultJson.put("result", this.result);
            resultJson.put("ttx", this.ttxPath);
            resultJson.put("prop", this.propPath);
            resultJson.put("SearchData", this.searchData);
            resultJson.put("ConverterType", this.converterType);
            resultJson.put("ConverterVersion", this.converterVersion);
            resultJson.put("mContentDate", this.contentDate);
            resultJson.put("NecImageSize", this.necImageSize);
            resultJson.put("NecImageCnt", this.necImageCount);
            resultJson.put("SmlImageSizeHQ", this.smlImageSizeHq);
            resultJson.put("SmlImageSizeLQ", this.smlImageSizeLq);
            resultJson.put("SmlImageCnt", this.smlImageCount);
            // OffDataType is written as a constant 0 and is not taken from any field.
            resultJson.put("OffDataType", 0);
            resultJson.put("IsTateyomi", this.isTateyomi);
            if (this.imageClass != -1) {
                resultJson.put("ImageClass", this.imageClass);
            }
        } catch (JSONException e) {
            // Any JSONException yields an empty string instead of partial JSON.
            return "";
        }

        return resultJson.toString();
    }
}
