package de.obvenix.epaper.Models.Ads;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

// Diese JSON Objekte sind für die Adsmobs Werbung zugehörig.
public class ArticleBannerAd {
    private String mAdType;

    public void setAdType(String adType) {
        this.mAdType = adType;
    }

    public void setAdSectionsList(LinkedList<adSections> adSections) {
        this.mAdSectionsList = adSections;
    }

    public String getAdType() {
        return mAdType;
    }

    public LinkedList<adSections> getAdSectionsList() {
        return mAdSectionsList;
    }

    private LinkedList<adSections> mAdSectionsList;

    /**
     * Reads adType and the adSections array. Missing string keys become empty strings, and a
     * missing or non-array "adSections" gives an empty list.
     */
    public ArticleBannerAd(JSONObject object) {

        setAdType(object.optString("adType"));

        JSONArray adSec = object.optJSONArray("adSections");

        LinkedList<adSections> adSectionsList = new LinkedList<>();

        for(int i = 0; adSec != null && adSec.length() > i; i++) {
            // optJSONObject returns null for an element that is not an object, so the following
            // opt calls would throw.
            JSONObject obj = adSec.optJSONObject(i);

            adSections ads = new adSections();
            ads.setAdUnitID(obj.optString("adUnitID"));
            ads.setSection(obj.optString("section"));
            // optInt yields 0 when "adPosition" is absent or not numeric, so 0 cannot be told
            // apart from a missing value.
            ads.setAdPosition(obj.optInt("adPosition"));

            adSectionsList.add(ads);
        }

        setAdSectionsList(adSectionsList);
    }

}
