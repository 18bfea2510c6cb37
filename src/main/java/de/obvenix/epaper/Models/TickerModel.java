/*
 * A plain holder of ticker fields; the strings default to null and moddate to zero.
 */
package de.obvenix.epaper.Models;

public class TickerModel {

    public String name;
    public String description;
    public String url;
    public String url_name;
    public String href;
    public String datetime;
    public String date;
    public int moddate;
    public String time;
}
