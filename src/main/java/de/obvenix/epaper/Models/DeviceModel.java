/*
 * A plain holder of four public strings describing a device; all default to null.
 */
package de.obvenix.epaper.Models;

public class DeviceModel {
    public  String devicename;
    public  String deviceType;
    public  String data;
    public  String active;


}
