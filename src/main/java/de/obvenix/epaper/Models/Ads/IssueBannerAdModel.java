/*
 * Holds one house-ad record read from a JSON object: its ad unit ID, ad type, image file and link.
 * The constructor fills every field through its setter, so an instance is complete once built.
 */
package de.obvenix.epaper.Models.Ads;

import org.json.JSONObject;

// Diese JSON Objekte sind für die Eigenwerbung zugehörig.
public class IssueBannerAdModel {

    private String mAdUnitID;
    private String mImg_file;
    private String mAd_link;
    private String mAdType;

    public void setAdUnitID(String mAdUnitID) {
        this.mAdUnitID = mAdUnitID;
    }

    public void setImg_file(String img_file) {
        this.mImg_file = img_file;
    }

    public void setAd_link(String ad_link) {
        this.mAd_link = ad_link;
    }

    public void setAdType(String adType) {
        this.mAdType = adType;
    }

    public String getAdType() {
        return mAdType;
    }

    public String getAdUnitID() {
        return mAdUnitID;
    }

    public String getImg_file() {
        return mImg_file;
    }

    public String getAd_link() {
        return mAd_link;
    }

    /**
     * Each missing key yields an empty string, never null. The link is read from the key "adLink",
     * not "ad_link".
     */
    public IssueBannerAdModel(JSONObject object) {

        setAdUnitID(object.optString("adUnitID", ""));
        setAdType(object.optString("adType", ""));
        setImg_file(object.optString("img_file", ""));
        setAd_link(object.optString("adLink", ""));

    }

}
