/*
 * Plain holder for one ad slot: its section, ad unit ID and position, filled by the
 * ArticleBannerAd constructor for each element of its adSections array.
 */
package de.obvenix.epaper.Models.Ads;

public class adSections {

    private String mSection;
    private String mAdUnitID;
    /**
     * A boxed Integer, null until set. ArticleBannerAd stores 0 here when the key is missing.
     */
    private Integer mAdPosition;

    public void setSection(String section) {
        this.mSection = section;
    }

    public void setAdUnitID(String adUnitID) {
        this.mAdUnitID = adUnitID;
    }

    public String getSection() {
        return mSection;
    }

    public String getAdUnitID() {
        return mAdUnitID;
    }

    public void setAdPosition(Integer adPosition) {
        this.mAdPosition = adPosition;
    }

    public Integer getAdPosition() {
        return mAdPosition;
    }

}
