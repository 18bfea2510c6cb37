/*
 * Mutable holder with public fields for one HTML ad option, filled directly by htmlAdData.
 */
package de.obvenix.epaper.Models.Ads;

public class htmlOpts {
    public String adBodyPhone;
    public String adBodyTablet;
    public String adBodyPositionTablet;
    public String adBodyPositionPhone;
}
