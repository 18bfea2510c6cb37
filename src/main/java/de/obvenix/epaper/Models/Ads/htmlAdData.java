/*
 * Parses an HTML ad from JSON into a header, a type and a list of htmlOpts, with one entry per
 * element of the "htmlOpts" array. Each entry gets phone and tablet bodies and positions as
 * strings. Missing keys become empty strings.
 */
package de.obvenix.epaper.Models.Ads;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

// Auslesen von HTML Ads
public class htmlAdData {

    private String adHeader;
    private String adType;

    private LinkedList<htmlOpts> htmlOpts;

    public void setAdHeader(String adHeader) {
        this.adHeader = adHeader;
    }

    public String getAdHeader() {
        return adHeader;
    }

    public void setAdType(String adType) {
        this.adType = adType;
    }

    public String getAdType() {
        return adType;
    }

    public void setHtmlOpts(LinkedList<htmlOpts> htmlOpts) {
        this.htmlOpts = htmlOpts;
    }

    public LinkedList<htmlOpts> getHtmlOpts() {
        return htmlOpts;
    }



    /**
     * With a null object nothing is set, so every getter, including getHtmlOpts, returns null
     * rather than an empty value.
     */
    public htmlAdData(JSONObject object) {

        if(object != null) {

            setAdHeader(object.optString("adHeader"));
            setAdType(object.optString("adType"));

            // Verschachteltes Objekt
            JSONArray htmlopts = object.optJSONArray("htmlOpts");

            LinkedList<htmlOpts> htmlOptsList = new LinkedList<>();

            // A missing "htmlOpts" array gives an empty list.
            for(int i = 0; htmlopts != null && htmlopts.length() > i; i++) {
                JSONObject obj = htmlopts.optJSONObject(i);

                htmlOpts op = new htmlOpts();

                // Only the vertical body keys are read. They fill the phone and tablet body
                // fields.
                op.adBodyPhone = obj.optString("adBodyVertPhone");
                op.adBodyTablet = obj.optString("adBodyVertTablet");

                // tablet - link - position
                op.adBodyPositionTablet = obj.optString("adBodyPositionTablet");
                // smartphone - link - position
                op.adBodyPositionPhone = obj.optString("adBodyPositionPhone");

                htmlOptsList.add(op);
            }

            setHtmlOpts(htmlOptsList);
        }
    }
}
