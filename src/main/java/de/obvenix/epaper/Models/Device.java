/*
 * A plain holder of two public strings, deviceid and system, with no behaviour.
 */
package de.obvenix.epaper.Models;

public class Device {
    public String deviceid;
    public String system;

}
